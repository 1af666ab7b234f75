// Stand-in for the vendor's home-automation cloud server: the one home (unit) it serves, seeded from
// stubs/server/unit.sql, with the devices' live values kept in memory.
package cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.sqlite.SQLiteDataSource;

public class HomeUnit {
	static final String SEED = System.getProperty("cloud.seed", "stubs/server/unit.sql");

	/** A device of the seed; room is 0 for a device in no room. */
	public record Device(int id, String name, int type, int room) {}

	/** A scene: the value each of its devices is set to. */
	public record Scene(int id, String name, Map<Integer, Integer> values) {}

	private final String seedSql;
	private final Map<Integer, String> rooms = new LinkedHashMap<>();
	private final Map<Integer, Device> devices = new LinkedHashMap<>();
	private final Map<Integer, Scene> scenes = new LinkedHashMap<>();
	private final List<String> cameras = new ArrayList<>();
	private final Map<Integer, Integer> values = new ConcurrentHashMap<>();
	private long modTime = System.currentTimeMillis();
	/** How many scenes may run at once, and how long one runs (0: it is done at once). */
	public static final int SCENE_QUEUE = 2;
	public volatile long sceneMillis = 0;
	private final Map<Integer, Long> runningScenes = new ConcurrentHashMap<>();
	/** Devices that do not answer the home's controller. */
	public final Set<Integer> unreachable = ConcurrentHashMap.newKeySet();
	/** The alarms: the panic status ("normal" or "alert") and whether the intrusion alarm sounds. */
	public volatile String panicStatus = "normal";
	public volatile boolean intrusionAlarm;
	/** The codes that end them and the intrusion alarm's grace period in seconds (seed table security). */
	public final String panicPassword;
	public final String disarmKey;
	public final int disarmGracePeriod;
	/** The lift: the floor it stands at, the floor it was called to (0: none), and whether it refuses calls. */
	public volatile int liftFloor = 1;
	volatile int liftCalledTo;
	public volatile boolean liftOutOfService;
	/** Whether the unit's database cannot be read just now (its download fails). */
	public volatile boolean databaseUnreadable;
	/** IR devices (value: the id of the last IR code sent) with their repeater, the IR codes' names, the current-sensed air-cons. */
	private final Map<Integer, Integer> irSenders = new LinkedHashMap<>();
	private final Map<Integer, String> irNames = new LinkedHashMap<>();
	private final List<Integer> sensedAirCons = new ArrayList<>();

	HomeUnit() throws Exception {
		seedSql = Files.readString(Path.of(SEED));
		File file = buildDatabase();
		try (Connection c = open(file); Statement st = c.createStatement()) {
			try (ResultSet rs = st.executeQuery("SELECT roomID, roomName FROM room ORDER BY ordering")) {
				while (rs.next())
					rooms.put(rs.getInt(1), rs.getString(2));
			}
			try (ResultSet rs = st.executeQuery("SELECT d.deviceID, deviceName, deviceTypeID, deviceValue, IFNULL(roomID, 0)"
					+ " FROM device d LEFT JOIN roomDevice r ON d.deviceID = r.deviceID ORDER BY ordering")) {
				while (rs.next()) {
					devices.put(rs.getInt(1), new Device(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getInt(5)));
					values.put(rs.getInt(1), rs.getInt(4));
				}
			}
			try (ResultSet rs = st.executeQuery("SELECT deviceID, irSenderID FROM device WHERE deviceTypeID > 2000")) {
				while (rs.next())
					irSenders.put(rs.getInt(1), rs.getInt(2));
			}
			try (ResultSet rs = st.executeQuery("SELECT irID, irName FROM deviceIr")) {
				while (rs.next())
					irNames.put(rs.getInt(1), rs.getString(2));
			}
			try (ResultSet rs = st.executeQuery("SELECT airconID FROM currentSensing")) {
				while (rs.next())
					sensedAirCons.add(rs.getInt(1));
			}
			try (ResultSet rs = st.executeQuery("SELECT scenarioID, scenarioName FROM scenario ORDER BY ordering")) {
				while (rs.next())
					scenes.put(rs.getInt(1), new Scene(rs.getInt(1), rs.getString(2), new LinkedHashMap<>()));
			}
			try (ResultSet rs = st.executeQuery("SELECT scenarioID, deviceID, scenarioDeviceValue FROM scenariodevice")) {
				while (rs.next())
					scenes.get(rs.getInt(1)).values().put(rs.getInt(2), rs.getInt(3));
			}
			try (ResultSet rs = st.executeQuery("SELECT panicPassword, disarmKey, disarmGracePeriod FROM security")) {
				rs.next();
				panicPassword = rs.getString(1);
				disarmKey = rs.getString(2);
				disarmGracePeriod = rs.getInt(3);
			}
			try (ResultSet rs = st.executeQuery("SELECT url FROM cctvsetting ORDER BY ordering")) {
				while (rs.next())
					cameras.add(rs.getString(1));
			}
		} finally {
			file.delete();
		}
	}

	private static Connection open(File file) throws Exception {
		SQLiteDataSource source = new SQLiteDataSource();
		source.setUrl("jdbc:sqlite:" + file.getAbsolutePath());
		return source.getConnection();
	}

	/** A new SQLite file in the app's schema: the seed, with the devices' current values. */
	private File buildDatabase() throws Exception {
		File file = File.createTempFile("unit", ".db");
		try (Connection c = open(file); Statement st = c.createStatement()) {
			st.executeUpdate(seedSql);
			try (PreparedStatement update = c.prepareStatement("UPDATE device SET deviceValue = ? WHERE deviceID = ?")) {
				for (Map.Entry<Integer, Integer> e : values.entrySet()) {
					update.setInt(1, e.getValue());
					update.setInt(2, e.getKey());
					update.executeUpdate();
				}
			}
		}
		return file;
	}

	/** The download: a zip holding one entry, the unit's SQLite database. */
	public byte[] databaseZip() throws Exception {
		if (databaseUnreadable)
			throw new java.io.IOException("the unit's database cannot be read");
		File file = buildDatabase();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry("remote.db"));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
			return bytes.toByteArray();
		} finally {
			file.delete();
		}
	}

	/** The time stamp of the unit's data; it changes with changed(). */
	public synchronized String modTime() {
		return Long.toString(modTime);
	}

	/** Marks the unit's data as changed: the app downloads it again at its next login. */
	public synchronized void changed() {
		modTime = Math.max(System.currentTimeMillis(), modTime + 1);
	}

	public Map<Integer, String> rooms() {
		return Collections.unmodifiableMap(rooms);
	}

	public List<Device> devices() {
		return new ArrayList<>(devices.values());
	}

	public Device device(int id) {
		return devices.get(id);
	}

	public List<Scene> scenes() {
		return new ArrayList<>(scenes.values());
	}

	public Scene scene(int id) {
		return scenes.get(id);
	}

	/** The stream URLs of the unit's cameras, in their order. */
	public List<String> cameras() {
		return Collections.unmodifiableList(cameras);
	}

	/** The current value of a device, null for an unknown device. */
	public Integer value(int deviceId) {
		return values.get(deviceId);
	}

	/** The current values by device id, in device order. */
	public Map<Integer, Integer> values() {
		Map<Integer, Integer> copy = new LinkedHashMap<>();
		for (Integer id : devices.keySet())
			copy.put(id, values.get(id));
		return copy;
	}

	/** Sets a device's value; false for an unknown device. */
	public boolean setValue(int deviceId, int value) {
		if (!devices.containsKey(deviceId))
			return false;
		values.put(deviceId, value);
		return true;
	}

	/** Whether the device is sent IR codes. */
	public boolean isIr(int deviceId) {
		return irSenders.containsKey(deviceId);
	}

	/** Whether an IR device has a repeater to send its codes through. */
	public boolean hasIrSender(int deviceId) {
		return devices.containsKey(irSenders.get(deviceId));
	}

	/** The name of an IR code, null for an unknown code. */
	public String irName(int irId) {
		return irNames.get(irId);
	}

	public List<Integer> sensedAirCons() {
		return Collections.unmodifiableList(sensedAirCons);
	}

	/** Runs a scene: its devices take its values. Returns null, or the reason it was refused. */
	public synchronized String runScene(int id) {
		Scene scene = scenes.get(id);
		if (scene == null)
			return "sceneid not found";
		long now = System.currentTimeMillis();
		runningScenes.values().removeIf(end -> end <= now);
		if (runningScenes.containsKey(id))
			return "scene is already running";
		if (runningScenes.size() >= SCENE_QUEUE)
			return "scene queue is full";
		for (int device : scene.values().keySet())
			if (unreachable.contains(device))
				return "Device is unreachable";
		if (sceneMillis > 0)
			runningScenes.put(id, now + sceneMillis);
		values.putAll(scene.values());
		return null;
	}
}
