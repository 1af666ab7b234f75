// Stand-in for the vendor's home-automation cloud server: CarrotCCTVServlet (the unit's surveillance cameras).
package cloud;

import static cloud.CloudServer.json;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer.Call;

final class CarrotCCTVServlet {
	static void install(CloudServer server) {
		server.servlet("CarrotCCTVServlet", true)
				.action("getsurveillance", CarrotCCTVServlet::getsurveillance);
	}

	// action=getsurveillance
	static Object getsurveillance(Call call) {
		List<Object> list = new ArrayList<>();
		for (String url : call.server.home().cameras())
			list.add(json("rtsppath", url));
		return json("list", list);
	}
}
