// Stand-in for the vendor's home-automation cloud server: the "time" servlet (the server's clock).
package cloud;

import static cloud.CloudServer.json;

import cloud.CloudServer.Call;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

final class TimeServlet {
	static void install(CloudServer server) {
		server.servlet("time", true)
				.action("getcurrenttime", TimeServlet::getcurrenttime);
	}

	// action=getcurrenttime&country=<time zone id>
	static Object getcurrenttime(Call call) {
		ZoneId zone;
		try {
			zone = ZoneId.of(call.param("country").replace(' ', '+'));
		} catch (RuntimeException e) {
			zone = ZoneId.systemDefault();
		}
		String now = ZonedDateTime.now(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		return json("result", "success", "time", now, "timezone", zone.getId());
	}
}
