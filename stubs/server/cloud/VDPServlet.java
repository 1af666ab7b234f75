// Stand-in for the vendor's home-automation cloud server: VDPServlet (the door phone and the caretaker calls).
// The door unit's events wait in a queue for the tablet's long poll (listen); every call hands out the unit's
// address, 127.0.0.1, its audio port and the call's key.
package cloud;

import static cloud.CloudServer.json;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import cloud.CloudServer.Call;
import cloud.CloudServer.Json;
import doorphone.DoorPhoneUnit;

public final class VDPServlet {
	public static final String CARETAKER = "Caretaker office";
	/** The limits gettimeout reports, in seconds. */
	public volatile int maxConversationTime = 30;
	public volatile int hangUpDelay = 5;
	public volatile int maxRingTime = 30;
	private final BlockingQueue<Json> events = new LinkedBlockingQueue<>();
	private volatile DoorPhoneUnit unit;
	private volatile boolean doorCall;

	static VDPServlet install(CloudServer server) {
		VDPServlet vdp = new VDPServlet();
		server.servlet("VDPServlet", true)
				.action("listen", vdp::listen)
				.action("checkvideophonecallin", vdp::checkvideophonecallin)
				.action("gettimeout", vdp::gettimeout)
				.action("getomctlist", vdp::getomctlist)
				.action("callomct", vdp::callomct)
				.action("starttalk", call -> vdp.result(vdp.unit != null && vdp.unit.isCurrent(call.param("key"))))
				.action("dooropen", call -> vdp.result(vdp.unit != null && vdp.unit.openDoor(call.param("key"))))
				.action("hangup", call -> vdp.result(vdp.unit != null && vdp.unit.endCall(call.param("key"))));
		return vdp;
	}

	/** The home's door phone and caretaker console. */
	public void connect(DoorPhoneUnit doorPhoneUnit) {
		unit = doorPhoneUnit;
	}

	/** A visitor rings at the door (video) or the caretaker calls the flat (no video). */
	public void ring(boolean video) {
		unit.newCall();
		doorCall = video;
		events.add(video ? json("action", "ring", "audio", audio(), "video", json("rtsppath", DoorPhoneUnit.VIDEO))
				: json("action", "ring", "audio", audio()));
	}

	/** Queues an event of the current call: cancel, mute, pickedup or hangup. */
	public void send(String action) {
		events.add(json("action", action));
	}

	private Json audio() {
		return json("ip", DoorPhoneUnit.ADDRESS, "port", String.valueOf(unit.port()), "key", unit.key());
	}

	private Json result(boolean success) {
		return json("result", success ? "success" : "fail");
	}

	// action=listen&eventtype=VideoPhoneCallInEvent: held until an event is queued
	Object listen(Call call) throws InterruptedException {
		return new Json("[" + events.take().text() + "]");
	}

	// action=checkvideophonecallin: the door's current call
	Object checkvideophonecallin(Call call) {
		if (unit == null || !doorCall || unit.key() == null)
			return result(false);
		return json("audio", audio(), "video", json("rtsppath", DoorPhoneUnit.VIDEO));
	}

	Object gettimeout(Call call) {
		return json("maxConversationTime", String.valueOf(maxConversationTime), "hangUpDelay",
				String.valueOf(hangUpDelay), "maxRingTime", String.valueOf(maxRingTime));
	}

	Object getomctlist(Call call) {
		return json("list", unit == null ? List.of() : List.of(json("id", DoorPhoneUnit.ADDRESS, "name", CARETAKER)));
	}

	// action=callomct&id=<caretaker>
	Object callomct(Call call) {
		if (unit == null || unit.busy || !DoorPhoneUnit.ADDRESS.equals(call.param("id")))
			return result(false);
		doorCall = false;
		String key = unit.newCall();
		return json("result", "success", "key", key, "port", String.valueOf(unit.port()));
	}
}
