// Stand-in for the vendor's home-automation cloud server: CarrotControlServlet (controls the home's devices).
package cloud;

import static cloud.CloudServer.json;

import cloud.CloudServer.Call;

final class CarrotControlServlet {
	static void install(CloudServer server) {
		server.servlet("CarrotControlServlet", true)
				.action("triggerscene", CarrotControlServlet::triggerscene);
	}

	// action=triggerscene&sceneid=
	static Object triggerscene(Call call) {
		String reason = call.server.home().runScene(call.intParam("sceneid", -1));
		return reason == null ? json("result", "success") : json("result", "fail", "reason", reason);
	}
}
