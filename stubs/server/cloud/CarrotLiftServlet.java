// Stand-in for the vendor's home-automation cloud server: CarrotLiftServlet (the building's lift).
package cloud;

import static cloud.CloudServer.json;

import cloud.CloudServer.Call;

import java.util.List;
import java.util.Map;

final class CarrotLiftServlet {
	/** How many floors the lift travels between two status polls. */
	static final int FLOORS_PER_POLL = 4;

	static void install(CloudServer server) {
		server.servlet("CarrotLiftServlet", true)
				.action("calllift", CarrotLiftServlet::calllift)
				.action("getLiftStatus", CarrotLiftServlet::getLiftStatus);
	}

	// action=calllift: the lift sets off for the caller's floor
	static Object calllift(Call call) {
		HomeUnit home = call.server.home();
		if (home.liftOutOfService)
			return json("result", "fail", "reason", "lift out of service");
		home.liftCalledTo = CloudServer.FLOOR;
		return json("result", "success");
	}

	// action=getLiftStatus: a called lift travels on; "Arriving<floor>F" is "01" while it stands at the floor it was called to
	static Object getLiftStatus(Call call) {
		HomeUnit home = call.server.home();
		synchronized (home) {
			if (home.liftCalledTo > 0)
				home.liftFloor += Math.max(-FLOORS_PER_POLL, Math.min(FLOORS_PER_POLL, home.liftCalledTo - home.liftFloor));
		}
		String arriving = home.liftFloor == home.liftCalledTo ? "01" : "00";
		return json("result", "success", "liftlist", List.of(Map.of("Arriving" + CloudServer.FLOOR + "F", arriving)));
	}
}
