// Stand-in for the vendor's home-automation cloud server: CarrotControlServlet (controls the home's devices).
package cloud;

import static cloud.CloudServer.json;

import cloud.CloudServer.Call;

import java.util.ArrayList;
import java.util.List;

final class CarrotControlServlet {
	static void install(CloudServer server) {
		server.servlet("CarrotControlServlet", true)
				.action("control", CarrotControlServlet::control)
				.action("getlightstatus", CarrotControlServlet::getlightstatus)
				.action("getairconstatus", CarrotControlServlet::getairconstatus)
				.action("triggerscene", CarrotControlServlet::triggerscene);
	}

	// action=control&deviceid=&value= (RF devices: upper-case hex 0..FF, FF stops a curtain; IR devices: the IR code id)
	static Object control(Call call) {
		HomeUnit home = call.server.home();
		int id = call.intParam("deviceid", -1);
		if (home.device(id) == null)
			return json("result", "fail", "reason", "No this device");
		if (home.unreachable.contains(id))
			return json("result", "fail", "reason", "Device is unreachable");
		if (!home.isIr(id))
			home.setValue(id, Integer.parseInt(call.param("value"), 16));
		else if (home.hasIrSender(id))
			home.setValue(id, Integer.parseInt(call.param("value")));
		else
			return json("result", "fail", "reason", "Missing IR sender id");
		return json("result", "success");
	}

	// action=getlightstatus: the values of the switches and dimmers (types 1 to 4), in hex
	static Object getlightstatus(Call call) {
		HomeUnit home = call.server.home();
		List<Object> devices = new ArrayList<>();
		for (HomeUnit.Device d : home.devices())
			if (d.type() >= 1 && d.type() <= 4)
				devices.add(json("deviceid", String.valueOf(d.id()), "value", Integer.toHexString(home.value(d.id())).toUpperCase()));
		return json("result", "success", "devices", devices);
	}

	// action=getairconstatus: "on"/"off" by the last code sent to each current-sensed air-con
	static Object getairconstatus(Call call) {
		HomeUnit home = call.server.home();
		List<Object> devices = new ArrayList<>();
		for (int id : home.sensedAirCons()) {
			String code = home.irName(home.value(id));
			String value = home.unreachable.contains(id) ? "unreachable" : code == null || code.startsWith("Off") ? "off" : "on";
			devices.add(json("deviceid", String.valueOf(id), "value", value));
		}
		return json("result", "success", "devices", devices);
	}

	// action=triggerscene&sceneid=
	static Object triggerscene(Call call) {
		String reason = call.server.home().runScene(call.intParam("sceneid", -1));
		return reason == null ? json("result", "success") : json("result", "fail", "reason", reason);
	}
}
