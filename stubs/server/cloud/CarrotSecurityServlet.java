// Stand-in for the vendor's home-automation cloud server: CarrotSecurityServlet (the home's intrusion alarm).
package cloud;

import static cloud.CloudServer.json;

import cloud.CloudServer.Call;

final class CarrotSecurityServlet {
	static void install(CloudServer server) {
		server.servlet("CarrotSecurityServlet", true)
				.action("gettimeout", call -> json("result", "success",
						"disarmgraceperiod", String.valueOf(call.server.home().disarmGracePeriod)))
				.action("disarm", CarrotSecurityServlet::disarm);
	}

	// action=disarm&disarmkey=
	static Object disarm(Call call) {
		HomeUnit home = call.server.home();
		if (!home.disarmKey.equals(call.param("disarmkey")))
			return json("result", "fail", "reason", "wrong key");
		home.intrusionAlarm = false;
		return json("result", "success");
	}
}
