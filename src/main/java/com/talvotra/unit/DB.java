/*
 * Keeps a single SQLite database of home-automation records (devices, rooms, scenarios, IR codes
 * and camera entries) behind one shared SQLiteOpenHelper. On the first open, onCreate builds every
 * table and fills the deviceType lookup table from three parallel arrays. The constructor stores
 * the writable connection in a static field, and each query and update method below reads that
 * field. getInstance(Context) must run before the no-argument getInstance or any query. reopen
 * must run after the database file on disk is replaced, so the static connection points at the new
 * file.
 */
package com.talvotra.unit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DB extends SQLiteOpenHelper {
	private static final String classTag = "Database";
	/**
	 * Set lazily by getInstance(Context); the no-argument getInstance returns null until that call
	 * has run once.
	 */
	private static DB instance;
	/**
	 * Static and shared by all instance methods, so a DB built directly with the constructor also
	 * reassigns the connection every other caller uses; reopen reassigns it too.
	 */
	private static SQLiteDatabase db;
	/**
	 * Passed to SQLiteOpenHelper, which compares it with the version stored in the file; raising
	 * it would call onUpgrade, which only logs, so existing tables would stay as they are.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "remote.db";

	// constructor
	public DB(Context context) {
		// Requesting the writable database here makes the helper run onCreate on a fresh file,
		// then onOpen, before the constructor returns.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		db = this.getWritableDatabase();
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Runs on every open, including the one triggered from reopen, so writes go to the main
		// database file rather than a separate write-ahead log file.
		db.disableWriteAheadLogging();
	}

	/**
	 * Later calls return the first helper and ignore the context passed in.
	 */
	public static DB getInstance(Context c) {
		if (instance == null) {
			instance = new DB(c);
		}
		return instance;
	}
	
	/**
	 * Returns null if getInstance(Context) has not been called yet.
	 */
	public static DB getInstance() {
		return instance;
	}

	// the downloaded database replaces the file under the open connection
	public static void reopen() {
		// Closing drops the helper's cached connection, so the next getWritableDatabase opens
		// whatever file now sits on disk; instance must already be set, or this dereferences null.
		instance.close();
		db = instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Called once, when the file has no schema yet; all tables and seed rows are created in
		// this single call.
		Log.v("SmartHome", classTag + ": onCreate()");
		String sql;

		// table - device
		sql = "CREATE TABLE device( " + "deviceID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "deviceName TEXT, " + 
				"deviceTypeID INTEGER, " +
				"deviceValue INTEGER, " + "payLoad1 INTEGER, "
				+ "payLoad2 INTEGER, " + "irSenderID INTEGER, " + "irSenderPort INTEGER, " + "UUID TEXT, " + "ordering INTEGER" + ");";
		db.execSQL(sql);

		// table - gpioBoardNetworkSettings
		sql = "CREATE TABLE gpioBoardNetworkSetting( " + "gpioBoardDeviceID INTEGER, "
				+ "macAddress TEXT" + ");";
		db.execSQL(sql);
		

		// table - deviceIr
		sql = "CREATE TABLE deviceIr( " + "irID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "deviceID INTEGER, " + "irName TEXT, " + "irData TEXT" + ");";
		db.execSQL(sql);

		// table - irSenderIndexMappingTable
		sql = "CREATE TABLE irSenderIndexMappingTable( " + "irSenderID INTEGER, " + "irID INTEGER, "
				+ "irSenderIndex INTEGER" + ");";
		db.execSQL(sql);

		// table - room
		sql = "CREATE TABLE room( " + "roomID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "roomName TEXT, " + "ordering INTEGER" + ");";
		db.execSQL(sql);
		
		// table - roomDevice
		sql = "CREATE TABLE roomDevice( " + "roomID INTEGER, " + "deviceID INTEGER" + ");";
		db.execSQL(sql);

		// table - scenario
		sql = "CREATE TABLE scenario( " + "scenarioID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "scenarioName TEXT, " + "ordering INTEGER" + ");";
		db.execSQL(sql);
		
		// table - scenariodevice
		sql = "CREATE TABLE scenariodevice( " + "scenarioID INTEGER, " + "deviceID INTEGER, "
				+ "scenarioDeviceValue INTEGER" + ");";
		db.execSQL(sql);

		// table - scenarioschedule
		sql = "CREATE TABLE scenarioschedule( " + "scheduleID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "scheduleName TEXT, " + "scenarioID INTEGER, " + "time INTEGER, " + "days INTEGER, "
				+ "activated INTEGER, " + "ordering INTEGER" + ");";
		db.execSQL(sql);

		// table - sharedSettings
		sql = "CREATE TABLE sharedSettings( " + "video BOOLEAN, " + "videoIP TEXT, " + "audio BOOLEAN, "
				+ "audioIP TEXT" + ");";
		db.execSQL(sql);

		// RF network ID
		sql = "CREATE TABLE RF_Setting ( " + "Network_ID TEXT" + ");";
		db.execSQL(sql);
		
		// table - deviceType
		sql = "CREATE TABLE deviceType( " + "deviceTypeID INTEGER, "
				+ "deviceType TEXT, " + "functionalGroup TEXT"+ ");";
		db.execSQL(sql);
		
		// Entry i of the deviceType, deviceTypeID and functionalGroup arrays forms one row, for
		// example i = 11 inserts (2001, 'Air_Con', 'Air_Con'). The loop is bounded by
		// deviceType.length only, so the three arrays must keep the same length and order. Here
		// deviceType names the static array, not the table.
		for(int i = 0 ; i < deviceType.length; i++){
			sql = "INSERT INTO deviceType (deviceTypeID, deviceType, functionalGroup) VALUES ("
					  + deviceTypeID[i] + ", '" + deviceType[i] + "','"
					  + functionalGroup[i] + "')";
			db.execSQL(sql);
		}

		// RF nNetwork ID initialise
		sql = "INSERT into RF_Setting VALUES ('FFFFFFFF');";
		db.execSQL(sql);
		
		//RF table 
		sql = "CREATE TABLE RF_Device_Neighbour( " + "rfDeviceID TEXT, " + "rfDeviceNeighbour TEXT, "
				  + "RSSI Integer" + ");";
        db.execSQL(sql);
        
        //cctv table
        sql = "CREATE TABLE cctvsetting( " +
              "cctvID INTEGER PRIMARY KEY AUTOINCREMENT, " + 
              "cctvname TEXT, " + 
              "url TEXT, " +
              "show BOOLEAN, " +
              "ordering INTEGER" +
              ");";
        db.execSQL(sql);

		sql = "CREATE TABLE " + "accountInfo" + "( " +
				"username TEXT, " +
				"password TEXT, " +
				"systemAcc BOOLEAN" +
				");";
		db.execSQL(sql);
	}

	/**
	 * Type names are spliced into the seed INSERT between single quotes, so an entry must not
	 * contain a quote character.
	 */
	private static final String[] deviceType = {
		"Light_Switch_1G",
		"Light_Switch_2G",
		"Dimmer_1G",
		"Dimmer_2G",
		"Remote",
		"Curtain_1G",
		"Curtain_2G",
		"Ir_Repeater",
		"Two_way_1G",
		"Two_way_2G",
		"GPIO_Board",
		"Air_Con",
		"AV"
	};
	/**
	 * Parallel to deviceType: position 0 maps to ID 1, position 12 to ID 2002.
	 */
	private static final int[] deviceTypeID = {
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		10,
		11,
		2001,
		2002
	};

	/**
	 * Several type IDs share one label, for example IDs 1 to 4 all map to "Light"; the String
	 * overload of getDevicesByDeviceTypeAndRoomID filters on this column.
	 */
	private static final String[] functionalGroup = {
		"Light",
		"Light",
		"Light",
		"Light",
		"Remote",
		"Curtain",
		"Curtain",
		"Ir_Repeater",
		"Two_way",
		"Two_way",
		"GPIO_Board",
		"Air_Con",
		"AV"
	};

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		Log.v("SmartHome", classTag + ": onUpgrade() @ " + oldVer + " -> " + newVer);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
		Log.v("SmartHome", classTag + ": onDowngrade() @ " + oldVer + " -> " + newVer);
	}

	/**
	 * Returns null when no room has this ID. inScenario is always false for rooms loaded here, and
	 * ordering is not read.
	 */
	public Room getRoomByID(int roomID) {
		Log.v("SmartHome", classTag + ": getRoomByID() @ " + roomID);
		Room room = null;
		String sql = "SELECT * FROM room WHERE roomID = " + roomID;

		Cursor cur = db.rawQuery(sql, null);

		// Only the first row is read; roomID is the primary key, so at most one row matches.
		if (cur != null && cur.moveToFirst()) {
			room = new Room();
			room.setRoomID(cur.getInt(cur.getColumnIndex("roomID")));
			room.setRoomName(cur.getString(cur.getColumnIndex("roomName")));
			room.setInScenario(false);
		}
		cur.close();

		return room;
	}

	public List<Room> getRooms() {
		Log.v("SmartHome", classTag + ": getRooms()");
		List<Room> lists = new ArrayList<Room>();
		
		// Sorted by the ordering column; rooms sharing an ordering value come back in no defined
		// order among themselves.
		String sql = "SELECT * FROM room ORDER BY ordering ASC" ;
		Cursor cur = db.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
			do {
				//use a new bean Room
				Room room = new Room();
				room.setRoomID(cur.getInt(cur.getColumnIndex("roomID")));
				room.setRoomName(cur.getString(cur.getColumnIndex("roomName")));
				room.setInScenario(false);
				lists.add(room);
			} while (cur.moveToNext());
		}
		cur.close();

		return lists;
	}

	/**
	 * Returns null when no camera row has this ID.
	 */
	public Cctv getCctvByID(int cctvID) {
		Log.v("SmartHome", classTag + ": getcctvByID() @ " + cctvID);
		Cctv cctv = null;
		String sql = "SELECT * FROM cctvsetting WHERE cctvID = " + cctvID;

		Cursor cur = db.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
			cctv = new Cctv();
			cctv.setcctvID(cur.getInt(cur.getColumnIndex("cctvID")));
			cctv.setcctvName(cur.getString(cur.getColumnIndex("cctvname")));
			// show is declared BOOLEAN, which SQLite stores as a number, so any value above 0
			// counts as shown.
			cctv.setShow(cur.getInt(cur.getColumnIndex("show"))>0);
			cctv.setcctvurl(cur.getString(cur.getColumnIndex("url")));
		}
		cur.close();

		return cctv;
	}
	public List<Cctv> getcctv(){
		List<Cctv> lists = new ArrayList<Cctv>();
		// No ORDER BY here, so cameras come back in SQLite's row order, and the ordering column is
		// not copied.
		String sql = "SELECT * FROM cctvsetting";
		Cursor cur = db.rawQuery(sql, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				Cctv cctv = new Cctv();
				cctv.setcctvID(cur.getInt(cur.getColumnIndex("cctvID")));
				cctv.setcctvName(cur.getString(cur.getColumnIndex("cctvname")));
				cctv.setcctvurl(cur.getString(cur.getColumnIndex("url")));
				cctv.setShow(cur.getInt(cur.getColumnIndex("show"))>0);
				lists.add(cctv);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return lists;
	}

	// device
	public List<Device> getDeviceByIRSenderID(int irSenderID) {
		// Returns all devices assigned to this IR sender, unsorted; an empty list, not null, means
		// none.
		Log.v("SmartHome", classTag + ": getDeviceByIRSenderID() @ " + irSenderID);
		List<Device> lists = new ArrayList<Device>();
		String sql = "SELECT * FROM device WHERE irSenderID = " + irSenderID;

		Cursor cur = db.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
			do {
				Device device = new Device();
				device.setDeviceID(cur.getInt(cur.getColumnIndex("deviceID")));
				device.setDeviceName(cur.getString(cur.getColumnIndex("deviceName")));
				device.setDeviceTypeID(cur.getInt(cur.getColumnIndex("deviceTypeID")));
				device.setDeviceValue(cur.getInt(cur.getColumnIndex("deviceValue")));
				device.setPayLoad1(cur.getInt(cur.getColumnIndex("payLoad1")));
				device.setPayLoad2(cur.getInt(cur.getColumnIndex("payLoad2")));
				device.setIrSenderID(cur.getInt(cur.getColumnIndex("irSenderID")));
				device.setIrSenderPort(cur.getInt(cur.getColumnIndex("irSenderPort")));
				device.setUUID(cur.getString(cur.getColumnIndex("UUID")));
				lists.add(device);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return lists;
	}

	public Device getDeviceByID(int deviceID) {
		Log.v("SmartHome", classTag + ": getDeviceByID() @ " + deviceID);
		Device device = null;
		String sql = "SELECT * FROM device WHERE deviceID = " + deviceID;
		Cursor cur = db.rawQuery(sql, null);

		// Keeps the last row the loop visits; deviceID is the primary key, so the loop runs at
		// most once.
		if (cur != null && cur.moveToFirst()) {
			do {
				device = new Device();
				device.setDeviceID(cur.getInt(cur.getColumnIndex("deviceID")));
				device.setDeviceName(cur.getString(cur.getColumnIndex("deviceName")));
				device.setDeviceTypeID(cur.getInt(cur.getColumnIndex("deviceTypeID")));
				device.setDeviceValue(cur.getInt(cur.getColumnIndex("deviceValue")));
				device.setPayLoad1(cur.getInt(cur.getColumnIndex("payLoad1")));
				device.setPayLoad2(cur.getInt(cur.getColumnIndex("payLoad2")));
				device.setIrSenderID(cur.getInt(cur.getColumnIndex("irSenderID")));
				device.setIrSenderPort(cur.getInt(cur.getColumnIndex("irSenderPort")));
				device.setUUID(cur.getString(cur.getColumnIndex("UUID")));
			} while (cur.moveToNext());
		}
		cur.close();
		
		return device;
	}

	public Device getDeviceByUUID(String deviceUUID) {
		Log.v("SmartHome", classTag + ": getDeviceByUUID() @ " + deviceUUID);
		Device device = null;
		String sql = "SELECT * FROM device WHERE UUID = ?";

		// UUID has no uniqueness constraint, so if several rows share it, the last row read is the
		// one returned; null means no match.
		Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(deviceUUID) });

		if (cur != null && cur.moveToFirst()) {
			do {
				device = new Device();
				device.setDeviceID(cur.getInt(cur.getColumnIndex("deviceID")));
				device.setDeviceName(cur.getString(cur.getColumnIndex("deviceName")));
				device.setDeviceTypeID(cur.getInt(cur.getColumnIndex("deviceTypeID")));
				device.setDeviceValue(cur.getInt(cur.getColumnIndex("deviceValue")));
				device.setPayLoad1(cur.getInt(cur.getColumnIndex("payLoad1")));
				device.setPayLoad2(cur.getInt(cur.getColumnIndex("payLoad2")));
				device.setIrSenderID(cur.getInt(cur.getColumnIndex("irSenderID")));
				device.setIrSenderPort(cur.getInt(cur.getColumnIndex("irSenderPort")));
				device.setUUID(cur.getString(cur.getColumnIndex("UUID")));
			} while (cur.moveToNext());
		}
		cur.close();
		
		return device;
	}
	
	public int getDeviceIDbyUUID(String UUID){
		// -1 signals that no device carries this UUID; only the first matching row's ID is used.
		int deviceID = -1;
		String sql = "SELECT deviceID FROM device WHERE UUID = ?";
		Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(UUID) });
		if(cur != null && cur.moveToFirst()){
			deviceID = cur.getInt(cur.getColumnIndex("deviceID"));
		}
		if (cur != null) {
			cur.close();
		}
		return deviceID;
	}
	
	public List<Device> getDevices() {
		Log.v("SmartHome", classTag + ": getDevice()");
		List<Device> lists = new ArrayList<Device>();
		// Sorted by ordering; the ordering value itself is not copied into Device here.
		String sql = "SELECT * FROM device ORDER BY ordering ASC" ;
		Cursor cur = db.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
			do {
				Device device = new Device();
				device.setDeviceID(cur.getInt(cur.getColumnIndex("deviceID")));
				device.setDeviceName(cur.getString(cur.getColumnIndex("deviceName")));
				device.setDeviceTypeID(cur.getInt(cur.getColumnIndex("deviceTypeID")));
				device.setDeviceValue(cur.getInt(cur.getColumnIndex("deviceValue")));
				device.setPayLoad1(cur.getInt(cur.getColumnIndex("payLoad1")));
				device.setPayLoad2(cur.getInt(cur.getColumnIndex("payLoad2")));
				device.setIrSenderID(cur.getInt(cur.getColumnIndex("irSenderID")));
				device.setIrSenderPort(cur.getInt(cur.getColumnIndex("irSenderPort")));
				device.setUUID(cur.getString(cur.getColumnIndex("UUID")));
				lists.add(device);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return lists;
	}

	public void updateDeviceValue(int deviceID, int deviceValue) {
		Log.v("SmartHome", classTag + ": updateDeviceValue() @ " + deviceID + ": " + deviceValue);
		// Both values are ints, so the statement is always a plain numeric update; an unknown
		// deviceID updates zero rows and raises no error.
		String sql = "UPDATE device SET deviceValue = " + deviceValue + " WHERE deviceID = " + deviceID;
		db.execSQL(sql);
	}

	public void updateDevicePayLoad1(int deviceID, int payLoad1) {
		Log.v("SmartHome", classTag + ": updateDeviceValue() @ " + deviceID + ": " + payLoad1);
		String sql = "UPDATE device SET payLoad1 = " + payLoad1 + " WHERE deviceID = " + deviceID;
		db.execSQL(sql);
	}
	
	public void renameDevice(int deviceID, String newDeviceName) {
		Log.v("SmartHome", classTag + ": renameDevice() @ " + deviceID + ": " + newDeviceName);
		// The name is bound as a parameter, so quotes in it are stored literally; a null name
		// becomes the text "null" through String.valueOf(Object).
		String sql = "UPDATE device SET deviceName = ? WHERE deviceID = " + deviceID;
		db.execSQL(sql, new Object[] { String.valueOf(newDeviceName) });
	}

	public void removeDevice(int deviceID) {
		Log.v("SmartHome", classTag + ": removeDevice() @ " + deviceID);
		// Deletes only the device row; rows in roomDevice, scenariodevice and deviceIr that refer
		// to this ID are left in place.
		String sql = "DELETE FROM device WHERE deviceID = " + deviceID;
		db.execSQL(sql);
	}

	public void removeDeviceByRoomID(int roomID) {
		Log.v("SmartHome", classTag + ": removeDeviceByRoomID() @ " + roomID);
		// The subquery finds every device linked to the room through roomDevice, and those device
		// rows are deleted; the roomDevice link rows themselves remain.
		String sql = "DELETE FROM device WHERE deviceID in " +
					 "(select device.deviceID " +
					 "from device " +
					 "join roomDevice " +
					 "on device.deviceID = roomDevice.deviceID " +
					 "where roomID = " + roomID + ")";
		db.execSQL(sql);
	}

	/**
	 * Returns -1001 when the pair already exists, otherwise the new rowid from insert cast to int,
	 * or -1 if SQLiteDatabase.insert fails.
	 */
	private int insertRoomDevice(int roomID, long deviceID) {
		Log.v("SmartHome", classTag + ": insertRoomDevice() @ " + roomID + "-" + deviceID);
		int result = -1;

		// check existed pair
		if (checkRoomDeviceLinked(roomID, deviceID)) {
			Log.d("SmartHome", "Already inserted Room-Device Pair");
			result = -1001;
		}
		else {
			ContentValues values = new ContentValues();
			values.put("roomID", roomID);
			values.put("deviceID", deviceID);
			result = (int) db.insert("roomDevice", null, values);
		}

		return result;
	}

	private boolean checkRoomDeviceLinked(int roomID, long deviceID) {
		// Any row at all counts as linked; the long deviceID is written into the SQL as decimal
		// text.
		String sql = "SELECT * FROM roomDevice WHERE deviceID = " + deviceID + " AND roomID = " + roomID;
		Cursor cur = db.rawQuery(sql, null);
		boolean linked = (cur != null && cur.moveToFirst());
		if (cur != null) {
			cur.close();
		}
		return linked;
	}

	public List<Device> getDevicesByRoomID(int roomID) {
		Log.v("SmartHome", classTag + ": getDevicesByRoomID()");
		List<Device> lists = new ArrayList<Device>();
		// The WHERE on roomID discards the unmatched rows of the LEFT JOIN, so only devices linked
		// to the room are returned, once for each link row.
		String sql = "SELECT * FROM device di  LEFT JOIN roomDevice rd ON di.deviceID = rd.deviceID " +
					 " WHERE roomID = " + roomID + " ORDER BY ordering ASC";
		Cursor cur = db.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
			do {
				Device device = new Device();
				device.setDeviceID(cur.getInt(cur.getColumnIndex("deviceID")));
				device.setDeviceName(cur.getString(cur.getColumnIndex("deviceName")));
				device.setDeviceTypeID(cur.getInt(cur.getColumnIndex("deviceTypeID")));
				device.setDeviceValue(cur.getInt(cur.getColumnIndex("deviceValue")));
				device.setPayLoad1(cur.getInt(cur.getColumnIndex("payLoad1")));
				device.setPayLoad2(cur.getInt(cur.getColumnIndex("payLoad2")));
				device.setIrSenderID(cur.getInt(cur.getColumnIndex("irSenderID")));
				device.setIrSenderPort(cur.getInt(cur.getColumnIndex("irSenderPort")));
				device.setUUID(cur.getString(cur.getColumnIndex("UUID")));
				lists.add(device);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return lists;
	}
	
	/**
	 * The int parameter hides the static deviceType array inside this method.
	 */
	public List<Device> getDevicesByDeviceType(int deviceType) {
		Log.v("SmartHome", classTag + ": getDevicesByDeviceType() @ " + deviceType);
		List<Device> lists = new ArrayList<Device>();
		// The roomDevice join is unfiltered, so a device linked to two rooms appears twice and a
		// device in no room still appears once.
		String sql = "SELECT * FROM device di  LEFT JOIN roomDevice rd ON di.deviceID = rd.deviceID " +
				 " WHERE deviceTypeID = " + deviceType + " ORDER BY ordering ASC";
		Cursor cur = db.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
			do {
				Device device = new Device();
				device.setDeviceID(cur.getInt(cur.getColumnIndex("deviceID")));
				device.setDeviceName(cur.getString(cur.getColumnIndex("deviceName")));
				device.setDeviceTypeID(cur.getInt(cur.getColumnIndex("deviceTypeID")));
				device.setDeviceValue(cur.getInt(cur.getColumnIndex("deviceValue")));
				device.setPayLoad1(cur.getInt(cur.getColumnIndex("payLoad1")));
				device.setPayLoad2(cur.getInt(cur.getColumnIndex("payLoad2")));
				device.setIrSenderID(cur.getInt(cur.getColumnIndex("irSenderID")));
				device.setIrSenderPort(cur.getInt(cur.getColumnIndex("irSenderPort")));
				device.setUUID(cur.getString(cur.getColumnIndex("UUID")));
				lists.add(device);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return lists;
	}
	
	public List<Device> getDevicesByDeviceTypeAndRoomID(int deviceType, int roomID) {
		Log.v("SmartHome", classTag + ": getDevicesByDeviceTypeAndRoomID() @ " + deviceType + " in " + roomID);
		List<Device> lists = new ArrayList<Device>();
		String sql = "SELECT * FROM device di  LEFT JOIN roomDevice rd ON di.deviceID = rd.deviceID " +
					 " WHERE roomID = " + roomID + " AND deviceTypeID = " + deviceType + " ORDER BY ordering ASC";
		Cursor cur = db.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
			do {
				Device device = new Device();
				device.setDeviceID(cur.getInt(cur.getColumnIndex("deviceID")));
				device.setDeviceName(cur.getString(cur.getColumnIndex("deviceName")));
				device.setDeviceTypeID(cur.getInt(cur.getColumnIndex("deviceTypeID")));
				device.setDeviceValue(cur.getInt(cur.getColumnIndex("deviceValue")));
				device.setPayLoad1(cur.getInt(cur.getColumnIndex("payLoad1")));
				device.setPayLoad2(cur.getInt(cur.getColumnIndex("payLoad2")));
				device.setIrSenderID(cur.getInt(cur.getColumnIndex("irSenderID")));
				device.setIrSenderPort(cur.getInt(cur.getColumnIndex("irSenderPort")));
				device.setUUID(cur.getString(cur.getColumnIndex("UUID")));
				lists.add(device);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return lists;
	}
	
	/**
	 * Here deviceType is a functional group label such as "Light", matched through the deviceType
	 * table, so every type ID in that group (1 to 4 for "Light") is returned. roomID is compared
	 * as quoted text, which SQLite converts to a number for the INTEGER column.
	 */
	public List<Device> getDevicesByDeviceTypeAndRoomID(String deviceType, int roomID) {
		List<Device> lists = new ArrayList<Device>();
		String sql = "SELECT * FROM device" +
					 " join deviceType" + 
					 " on device.deviceTypeID = deviceType.deviceTypeID" +
					 " join roomDevice" +
					 " on device.deviceID = roomDevice.deviceID" +
					 " where roomID ='" + roomID + "' and functionalGroup = ? ORDER BY ordering ASC";
		Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(deviceType) });

		if (cur != null && cur.moveToFirst()) {
			do {
				Device device = new Device();
				device.setDeviceID(cur.getInt(cur.getColumnIndex("deviceID")));
				device.setDeviceName(cur.getString(cur.getColumnIndex("deviceName")));
				device.setDeviceTypeID(cur.getInt(cur.getColumnIndex("deviceTypeID")));
				device.setDeviceValue(cur.getInt(cur.getColumnIndex("deviceValue")));
				device.setPayLoad1(cur.getInt(cur.getColumnIndex("payLoad1")));
				device.setPayLoad2(cur.getInt(cur.getColumnIndex("payLoad2")));
				device.setIrSenderID(cur.getInt(cur.getColumnIndex("irSenderID")));
				device.setIrSenderPort(cur.getInt(cur.getColumnIndex("irSenderPort")));
				device.setUUID(cur.getString(cur.getColumnIndex("UUID")));
				// Of the device readers in this class, only this one copies ordering into the
				// Device.
				device.setOrdering(cur.getInt(cur.getColumnIndex("ordering")));
				lists.add(device);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return lists;
	}

	// scenarios
	public List<Scenario> getScenarios() {
		Log.v("SmartHome", classTag + ": getScenarios()");
		List<Scenario> lists = new ArrayList<Scenario>();
		String sql = "SELECT * FROM scenario ORDER BY ordering ASC";
		Cursor cur = db.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
			do {
				Scenario scenario = new Scenario();
				scenario.setScenarioID(cur.getInt(cur.getColumnIndex("scenarioID")));
				scenario.setScenarioName(cur.getString(cur.getColumnIndex("scenarioName")));
				// Each scenario runs a further query for its devices, so n scenarios cost n + 1
				// queries.
				scenario.setDeviceList(getDevicesByScenarioID(scenario.getScenarioID()));
				lists.add(scenario);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return lists;
	}

	public synchronized boolean isScenarioExist(int scenarioID) {
		Log.v("SmartHome", classTag + ": getScenarioByID() @ " + scenarioID);
		boolean result = false;
		// Any matching row makes the result true; the row's contents are not read.
		String sql = "SELECT * FROM scenario WHERE scenarioID = " + scenarioID;

		Cursor cur = db.rawQuery(sql, null);
		if (cur != null && cur.moveToFirst()) {
			result = true;
		}

		cur.close();
		return result;
	}

	public List<Device> getDevicesByScenarioID(int scenarioID) {
		Log.v("SmartHome", classTag + ": getDevicesByScenarioID() @ " + scenarioID);
		List<Device> lists = new ArrayList<Device>();
		// deviceValue is filled from scenarioDeviceValue, the value stored for this device in this
		// scenario, not from the device's current deviceValue; inScenario is set to true for each
		// device.
		String sql = "SELECT * FROM device di  LEFT JOIN scenariodevice sd ON di.deviceID = sd.deviceID " +
					 " WHERE scenarioID = " + scenarioID + " ORDER BY ordering ASC";
		Cursor cur = db.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
			do {
				Device device = new Device();
				device.setDeviceID(cur.getInt(cur.getColumnIndex("deviceID")));
				device.setDeviceName(cur.getString(cur.getColumnIndex("deviceName")));
				device.setDeviceTypeID(cur.getInt(cur.getColumnIndex("deviceTypeID")));
				device.setUUID(cur.getString(cur.getColumnIndex("UUID")));
				device.setDeviceValue(cur.getInt(cur.getColumnIndex("scenarioDeviceValue")));
				device.setPayLoad1(cur.getInt(cur.getColumnIndex("payLoad1")));
				device.setPayLoad2(cur.getInt(cur.getColumnIndex("payLoad2")));
				device.setIrSenderID(cur.getInt(cur.getColumnIndex("irSenderID")));
				device.setIrSenderPort(cur.getInt(cur.getColumnIndex("irSenderPort")));
				device.setInScenario(true);
				lists.add(device);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return lists;
	}
	
	// Ir
	public List<Ir> getIrsByDeviceId(int deviceID){
		Log.v("SmartHome", classTag + ": getIrsByDeviceId() @ " + deviceID);
		List<Ir> lists = new ArrayList<Ir>();
		// Returns each IR code stored for the device in SQLite's row order; an empty list means
		// none.
		String sql = "SELECT * FROM deviceIr WHERE deviceID = " + deviceID;
		Cursor cur = db.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
			do {
				Ir ir = new Ir();
				ir.setIrID(cur.getInt(cur.getColumnIndex("irID")));
				ir.setDeviceID(cur.getInt(cur.getColumnIndex("deviceID")));
				ir.setIrName(cur.getString(cur.getColumnIndex("irName")));
				ir.setIrData(cur.getString(cur.getColumnIndex("irData")));
				lists.add(ir);
			} while (cur.moveToNext());
		}
		cur.close();
		
		return lists;
	}
	
	public int getCurrentSensorGPIOByDeviceID(int deviceID){
		// 0 is returned when no row matches; only the first matching row's gpioID is read.
		int gpioID = 0;
		String sql = "SELECT * FROM currentSensing WHERE airconID = " + deviceID;
		Cursor cur = db.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
				gpioID = cur.getInt(cur.getColumnIndex("gpioID"));
		}
		cur.close();
		
		return gpioID;
	}
	
	public boolean isIrcodeExist(String irName, int devID){
		boolean exist = false;
		// Names are compared in Java with equals, so the match is exact and case sensitive; the
		// labeled break ends the scan at the first hit.
		String sql = "SELECT * FROM deviceIr WHERE deviceID = " + devID;
		Cursor cur = db.rawQuery(sql, null);
		if(cur != null && cur.moveToFirst()){
			Exit:
			do{
				String irexist = cur.getString(cur.getColumnIndex("irName"));
				if(irName.equals(irexist)){
					exist = true;
					break Exit;
				}
			}while(cur.moveToNext());
		}
		cur.close();
		return exist;
	}

	public String getFastBtnName(String symName, int devID) {
		// Returns the first IR name of the device that contains symName and a "$", but only when
		// symName itself contains "F"; otherwise symName is returned unchanged. For example,
		// symName "F1" with a stored name "F1$power" returns "F1$power", while symName "P1" always
		// returns "P1".
		String btnName = symName;
		String sql = "SELECT * FROM deviceIr WHERE deviceID = " + devID;
		Cursor cur = db.rawQuery(sql, null);
		if(cur != null && cur.moveToFirst()){
			Exit:
			do{
				btnName = cur.getString(cur.getColumnIndex("irName"));
				if (btnName.contains(symName) && btnName.contains("$") && symName.contains("F")){
					break Exit;
				}
				// Resetting after each miss means a scan with no match ends with symName rather
				// than the last row's name.
				btnName = symName;
			}while(cur.moveToNext());
		}
		cur.close();
		return btnName;
	}
	public int getIrIDByIrNameandDeviceID(String irName, int devID) {
		// The name is bound as a parameter while devID is spliced in; -1 means no IR code of that
		// device has exactly this name, and only the first match's irID is returned.
		String sql = "SELECT * FROM deviceIr WHERE deviceID = " + devID +" and irName = ?";
		Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(irName) });
		int irID = -1;
		if(cur != null && cur.moveToFirst()){
			irID = cur.getInt(cur.getColumnIndex("irID"));
		}
		cur.close();
		return irID;
	}
}
