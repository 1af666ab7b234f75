// Stand-in for the vendor's home-automation cloud server: CarrotPanicServlet (the home's panic alarm).
package cloud;

import static cloud.CloudServer.json;

import cloud.CloudServer.Call;

final class CarrotPanicServlet {
	static void install(CloudServer server) {
		server.servlet("CarrotPanicServlet", true)
				.action("getstatus", call -> json("result", "success", "status", call.server.home().panicStatus))
				.action("trigger", CarrotPanicServlet::trigger)
				.action("reset", CarrotPanicServlet::reset);
	}

	// action=trigger: the alarm goes off
	static Object trigger(Call call) {
		call.server.home().panicStatus = "alert";
		return json("result", "success");
	}

	// action=reset&password=
	static Object reset(Call call) {
		HomeUnit home = call.server.home();
		if (!home.panicPassword.equals(call.param("password")))
			return json("result", "fail", "reason", "wrong password");
		home.panicStatus = "normal";
		return json("result", "success");
	}
}
