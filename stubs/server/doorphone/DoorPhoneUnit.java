// Stand-in for the home's door-phone unit and the caretaker's console, which the tablet reaches on the LAN at the
// address the cloud hands out: basic.cgi over plain HTTP on 127.0.0.1 port 80 (the tablet names no port) and the
// call's G.711 mu-law audio over UDP at the port the cloud hands out. It keeps the current call's key, records the
// CGI requests and the audio frames it receives, and while a call is on answers the tablet's audio with 20 ms
// frames of a 500 Hz tone.
package doorphone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DoorPhoneUnit {
	public static final String ADDRESS = "127.0.0.1";
	/** The door camera's stream. */
	public static final String VIDEO = "rtsp://127.0.0.1:8554/door";
	/** One period (16 samples at 8 kHz) of the 500 Hz tone the unit sends, amplitude 8000, in mu-law. */
	public static final byte[] TONE_PERIOD = { (byte) 0xff, (byte) 0xb7, (byte) 0xa9, (byte) 0xa2, (byte) 0xa0,
			(byte) 0xa2, (byte) 0xa9, (byte) 0xb7, (byte) 0xff, 0x37, 0x29, 0x22, 0x20, 0x22, 0x29, 0x37 };
	/** The bytes of one 20 ms frame. */
	public static final int FRAME = 160;

	private final HttpServer http;
	private final DatagramSocket audio;
	private final ScheduledExecutorService sender;
	private final byte[] toneFrame = new byte[FRAME];
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
	private final AtomicInteger doorOpenings = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private volatile String key;
	private volatile SocketAddress tablet;
	/** A busy caretaker takes no call. */
	public volatile boolean busy;
	/** While set, basic.cgi replies only once it is counted down: a unit slow to answer. */
	public volatile CountDownLatch held;

	public static DoorPhoneUnit start() {
		try {
			return new DoorPhoneUnit();
		} catch (IOException e) {
			throw new IllegalStateException("door-phone unit did not start (port 80 needs root)", e);
		}
	}

	private DoorPhoneUnit() throws IOException {
		for (int i = 0; i < FRAME; i++)
			toneFrame[i] = TONE_PERIOD[i % TONE_PERIOD.length];
		audio = new DatagramSocket(new InetSocketAddress(ADDRESS, 0));
		http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
		http.createContext("/basic.cgi", this::handleCgi);
		http.start();
		Thread receiver = new Thread(this::receive, "door-phone-audio");
		receiver.setDaemon(true);
		receiver.start();
		sender = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "door-phone-tone");
			t.setDaemon(true);
			return t;
		});
		sender.scheduleAtFixedRate(this::sendTone, 20, 20, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		http.stop(0);
		sender.shutdownNow();
		audio.close();
	}

	/** The UDP port of the call audio. */
	public int port() {
		return audio.getLocalPort();
	}

	/** The current call's key, null when no call is on. */
	public String key() {
		return key;
	}

	/** Starts a new call (the one before ends) and returns its key. */
	public String newCall() {
		byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		tablet = null;
		return key = HexFormat.of().formatHex(bytes);
	}

	/** Whether a call is on and has this key. */
	public boolean isCurrent(String callKey) {
		String current = key;
		return current != null && current.equals(callKey);
	}

	/** Ends the call with this key; false if it is not the current call. */
	public boolean endCall(String callKey) {
		if (!isCurrent(callKey))
			return false;
		key = null;
		tablet = null;
		return true;
	}

	/** Opens the door for the call with this key; false if it is not the current call. */
	public boolean openDoor(String callKey) {
		if (!isCurrent(callKey))
			return false;
		doorOpenings.incrementAndGet();
		return true;
	}

	public int doorOpenings() {
		return doorOpenings.get();
	}

	/** The basic.cgi queries received, oldest first. */
	public List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** The audio frames received from the tablet, oldest first. */
	public List<byte[]> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	// basic.cgi?status=<key>, ?call=1, ?action=ringon&tone=1
	private void handleCgi(HttpExchange exchange) throws IOException {
		try (exchange) {
			String query = String.valueOf(exchange.getRequestURI().getRawQuery());
			requests.add(query);
			boolean ok = key != null && (!query.startsWith("status=") || isCurrent(query.substring(7)));
			byte[] body = (ok ? "ok" : "invalid").getBytes(StandardCharsets.UTF_8);
			CountDownLatch hold = held;
			if (hold != null)
				try {
					hold.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private void receive() {
		byte[] buffer = new byte[2048];
		while (!audio.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				audio.receive(packet);
			} catch (IOException e) {
				return;
			}
			received.add(Arrays.copyOf(packet.getData(), packet.getLength()));
			if (key != null)
				tablet = packet.getSocketAddress();
		}
	}

	private void sendTone() {
		SocketAddress to = tablet;
		if (to == null)
			return;
		try {
			audio.send(new DatagramPacket(toneFrame, FRAME, to));
		} catch (IOException e) {
			// the tablet has gone; the next frame it sends names it again
		}
	}
}
