-- Stand-in for the vendor's home-automation cloud server: the one home (unit) it serves.
-- The tables are those of the app's local database (com.talvotra.unit.DB, version 1) plus currentSensing and
-- security (the code that resets the panic alarm, the intrusion alarm's disarm key and its grace period in seconds).
-- Device types (deviceType table): 1/2 light switch, 3/4 dimmer, 6/7 curtain, 8 IR repeater, 11 GPIO board,
-- 2001 air-con (IR), 2002 AV (IR); new remotes: 2004 air-con, 2005 TV, 2006 DVD, 2007 CD, 2008 fan, 2009 air-con shortcuts.
-- IR devices send through their repeater (irSenderID); one without a repeater (-1) cannot send.
-- Curtain values: 100 open, 0 closed, 255 stop. Lights: 0 off, 100 on.
PRAGMA user_version = 1;

CREATE TABLE device( deviceID INTEGER PRIMARY KEY AUTOINCREMENT, deviceName TEXT, deviceTypeID INTEGER, deviceValue INTEGER, payLoad1 INTEGER, payLoad2 INTEGER, irSenderID INTEGER, irSenderPort INTEGER, UUID TEXT, ordering INTEGER);
CREATE TABLE gpioBoardNetworkSetting( gpioBoardDeviceID INTEGER, macAddress TEXT);
CREATE TABLE deviceIr( irID INTEGER PRIMARY KEY AUTOINCREMENT, deviceID INTEGER, irName TEXT, irData TEXT);
CREATE TABLE irSenderIndexMappingTable( irSenderID INTEGER, irID INTEGER, irSenderIndex INTEGER);
CREATE TABLE room( roomID INTEGER PRIMARY KEY AUTOINCREMENT, roomName TEXT, ordering INTEGER);
CREATE TABLE roomDevice( roomID INTEGER, deviceID INTEGER);
CREATE TABLE scenario( scenarioID INTEGER PRIMARY KEY AUTOINCREMENT, scenarioName TEXT, ordering INTEGER);
CREATE TABLE scenariodevice( scenarioID INTEGER, deviceID INTEGER, scenarioDeviceValue INTEGER);
CREATE TABLE scenarioschedule( scheduleID INTEGER PRIMARY KEY AUTOINCREMENT, scheduleName TEXT, scenarioID INTEGER, time INTEGER, days INTEGER, activated INTEGER, ordering INTEGER);
CREATE TABLE sharedSettings( video BOOLEAN, videoIP TEXT, audio BOOLEAN, audioIP TEXT);
CREATE TABLE RF_Setting ( Network_ID TEXT);
CREATE TABLE deviceType( deviceTypeID INTEGER, deviceType TEXT, functionalGroup TEXT);
CREATE TABLE RF_Device_Neighbour( rfDeviceID TEXT, rfDeviceNeighbour TEXT, RSSI Integer);
CREATE TABLE cctvsetting( cctvID INTEGER PRIMARY KEY AUTOINCREMENT, cctvname TEXT, url TEXT, show BOOLEAN, ordering INTEGER);
CREATE TABLE accountInfo( username TEXT, password TEXT, systemAcc BOOLEAN);
CREATE TABLE currentSensing( airconID INTEGER, gpioID INTEGER);
CREATE TABLE security( panicPassword TEXT, disarmKey TEXT, disarmGracePeriod INTEGER);

INSERT INTO deviceType (deviceTypeID, deviceType, functionalGroup) VALUES
	(1, 'Light_Switch_1G', 'Light'), (2, 'Light_Switch_2G', 'Light'), (3, 'Dimmer_1G', 'Light'), (4, 'Dimmer_2G', 'Light'),
	(5, 'Remote', 'Remote'), (6, 'Curtain_1G', 'Curtain'), (7, 'Curtain_2G', 'Curtain'), (8, 'Ir_Repeater', 'Ir_Repeater'),
	(9, 'Two_way_1G', 'Two_way'), (10, 'Two_way_2G', 'Two_way'), (11, 'GPIO_Board', 'GPIO_Board'),
	(2001, 'Air_Con', 'Air_Con'), (2002, 'AV', 'AV'),
	(2004, 'Air_Con_Remote', 'Air_Con'), (2005, 'TV', 'AV'), (2006, 'DVD', 'AV'), (2007, 'CD', 'AV'), (2008, 'FAN', 'AV'),
	(2009, 'Air_Con_Shortcut', 'Air_Con');

INSERT INTO RF_Setting VALUES ('5A3C0001');

INSERT INTO room (roomID, roomName, ordering) VALUES
	(1, 'Living Room', 1), (2, 'Bedroom', 2), (3, 'Kitchen', 3);

INSERT INTO device (deviceID, deviceName, deviceTypeID, deviceValue, payLoad1, payLoad2, irSenderID, irSenderPort, UUID, ordering) VALUES
	(1, 'Ceiling Light', 1, 100, 0, 0, -1, 0, '5A3C0101', 1),
	(2, 'Floor Lamp', 3, 60, 0, 0, -1, 0, '5A3C0102', 2),
	(3, 'Window Curtain', 6, 0, 0, 0, -1, 0, '5A3C0103', 3),
	(4, 'Bedside Lamp', 3, 0, 0, 0, -1, 0, '5A3C0201', 4),
	(5, 'Wardrobe Light', 1, 0, 0, 0, -1, 0, '5A3C0202', 5),
	(6, 'Bedroom Curtain', 6, 100, 0, 0, -1, 0, '5A3C0203', 6),
	(7, 'Kitchen Light', 1, 0, 0, 0, -1, 0, '5A3C0301', 7),
	(8, 'Counter Light', 3, 0, 0, 0, -1, 0, '5A3C0302', 8),
	(9, 'Living Room IR Repeater', 8, 0, 0, 0, -1, 0, '5A3C0901', 9),
	(10, 'Bedroom IR Repeater', 8, 0, 0, 0, -1, 0, '5A3C0902', 10),
	(11, 'Living Room Air-Con', 2001, 0, 0, 0, 9, 1, '5A3C1101', 11),
	(12, 'Living Room TV', 2002, 0, 0, 0, 9, 2, '5A3C1102', 12),
	(13, 'Bedroom Air-Con', 2001, 0, 0, 0, 10, 1, '5A3C1201', 13),
	(14, 'GPIO Board', 11, 0, 0, 0, -1, 0, '5A3C1401', 14),
	(15, 'Living Room Split AC', 2004, 0, 0, 0, 9, 3, '5A3C1501', 15),
	(16, 'Bedroom AC Shortcuts', 2009, 0, 0, 0, 10, 2, '5A3C1601', 16),
	(17, 'Living Room Smart TV', 2005, 0, 0, 0, 9, 4, '5A3C1701', 17),
	(18, 'Blu-ray Player', 2006, 0, 0, 0, 9, 5, '5A3C1801', 18),
	(19, 'Hi-Fi CD Player', 2007, 0, 0, 0, -1, 0, '5A3C1901', 19),
	(20, 'Ceiling Fan', 2008, 0, 0, 0, 10, 3, '5A3C2001', 20);

INSERT INTO roomDevice (roomID, deviceID) VALUES
	(1, 1), (1, 2), (1, 3), (1, 9), (1, 11), (1, 12),
	(2, 4), (2, 5), (2, 6), (2, 10), (2, 13),
	(3, 7), (3, 8), (3, 14),
	(1, 15), (1, 17), (1, 18), (2, 16), (2, 19), (2, 20);

-- IR codes: old air-cons (2001) "<Mode>, <t>C (<Speed> Speed)", "Off, C ( Speed)";
-- new air-cons (2004, 2009) "<Mode>, <t>C (<Speed>), <Swing>, <Ionize>", "Fan(<Speed>), ...", "Dry, ...", "Off, C ( Speed)",
-- shortcuts also "cmd_<name>, detail_<details>";
-- AV names are the remote's key names ("F<n>$<label>" for the labelled function keys).
INSERT INTO deviceIr (irID, deviceID, irName, irData) VALUES
	(1, 11, 'Off, C ( Speed)', '0000 006D 0022 0002 0157 00AC 0015 0016 0015 0041 0015 0016 0015 0016'),
	(2, 11, 'Cool, 24C (Auto Speed)', '0000 006D 0022 0002 0157 00AC 0015 0041 0015 0041 0015 0016 0015 0016'),
	(3, 11, 'Cool, 24C (Low Speed)', '0000 006D 0022 0002 0157 00AC 0015 0041 0015 0016 0015 0041 0015 0016'),
	(4, 11, 'Cool, 24C (High Speed)', '0000 006D 0022 0002 0157 00AC 0015 0041 0015 0016 0015 0016 0015 0041'),
	(5, 11, 'Cool, 26C (Medium Speed)', '0000 006D 0022 0002 0157 00AC 0015 0016 0015 0041 0015 0041 0015 0016'),
	(6, 11, 'Heat, 26C (Low Speed)', '0000 006D 0022 0002 0157 00AC 0015 0016 0015 0041 0015 0016 0015 0041'),
	(7, 11, 'Fan, C (High Speed)', '0000 006D 0022 0002 0157 00AC 0015 0016 0015 0016 0015 0041 0015 0041'),
	(8, 11, 'Dry, C ( Speed)', '0000 006D 0022 0002 0157 00AC 0015 0041 0015 0041 0015 0041 0015 0016'),
	(9, 11, 'Heat, 28C (High Speed)', '0000 006D 0022 0002 0157 00AC 0015 0041 0015 0041 0015 0016 0015 0041'),
	(10, 12, 'power', '0000 006C 0022 0002 015B 00AD 0016 0016 0016 0041 0016 0016 0016 0041'),
	(11, 12, 'vol_up', '0000 006C 0022 0002 015B 00AD 0016 0041 0016 0016 0016 0016 0016 0041'),
	(12, 12, 'vol_down', '0000 006C 0022 0002 015B 00AD 0016 0041 0016 0041 0016 0016 0016 0041'),
	(13, 12, 'mute', '0000 006C 0022 0002 015B 00AD 0016 0016 0016 0041 0016 0041 0016 0016'),
	(14, 12, 'ch_up', '0000 006C 0022 0002 015B 00AD 0016 0041 0016 0016 0016 0041 0016 0016'),
	(15, 12, 'ch_down', '0000 006C 0022 0002 015B 00AD 0016 0016 0016 0016 0016 0041 0016 0041'),
	(16, 12, 'source', '0000 006C 0022 0002 015B 00AD 0016 0041 0016 0041 0016 0041 0016 0016'),
	(17, 12, 'F1$Movies', '0000 006C 0022 0002 015B 00AD 0016 0016 0016 0041 0016 0041 0016 0041'),
	(18, 13, 'Off, C ( Speed)', '0000 006D 0022 0002 0157 00AC 0015 0016 0015 0041 0015 0016 0015 0016'),
	(19, 13, 'Cool, 25C (Auto Speed)', '0000 006D 0022 0002 0157 00AC 0015 0041 0015 0041 0015 0041 0015 0041'),
	(20, 13, 'Heat, 22C (Low Speed)', '0000 006D 0022 0002 0157 00AC 0015 0016 0015 0016 0015 0016 0015 0041'),
	(21, 15, 'Off, C ( Speed)', '0000 006D 0022 0002 0157 00AC 0015 0041'),
	(22, 15, 'Cool, 24C (Auto), Swing, Ionize', '0000 006D 0022 0002 0157 00AC 0016 0040'),
	(23, 15, 'Cool, 24C (High), Swing, Ionize', '0000 006D 0022 0002 0157 00AC 0017 003F'),
	(24, 15, 'Cool, 25C (High), Swing, Ionize', '0000 006D 0022 0002 0157 00AC 0018 003E'),
	(25, 15, 'Cool, 24C (High), Non-Swing, Ionize', '0000 006D 0022 0002 0157 00AC 0019 003D'),
	(26, 15, 'Fan(High), Non-Swing, Non-Ionize', '0000 006D 0022 0002 0157 00AC 001A 003C'),
	(27, 15, 'Fan(Low), Non-Swing, Non-Ionize', '0000 006D 0022 0002 0157 00AC 001B 003B'),
	(28, 16, 'Cool, 24C (High), Swing, Ionize', '0000 006D 0022 0002 0157 00AC 001C 003A'),
	(29, 16, 'Dry, Swing_H, Non-Ionize', '0000 006D 0022 0002 0157 00AC 001D 0039'),
	(30, 16, 'cmd_Sleep, detail_Quiet night at 26C', '0000 006D 0022 0002 0157 00AC 001E 0038'),
	(31, 17, 'power', '0000 006D 0022 0002 0157 00AC 001F 0037'),
	(32, 17, 'vol_up', '0000 006D 0022 0002 0157 00AC 0020 0036'),
	(33, 17, 'nav_up', '0000 006D 0022 0002 0157 00AC 0021 0035'),
	(34, 17, 'btn_red', '0000 006D 0022 0002 0157 00AC 0022 0034'),
	(35, 17, '1', '0000 006D 0022 0002 0157 00AC 0023 0033'),
	(36, 17, 'F1$Netflix', '0000 006D 0022 0002 0157 00AC 0024 0032'),
	(37, 18, 'power', '0000 006D 0022 0002 0157 00AC 0025 0031'),
	(38, 18, 'play', '0000 006D 0022 0002 0157 00AC 0026 0030'),
	(39, 18, 'stop', '0000 006D 0022 0002 0157 00AC 0027 002F'),
	(40, 19, 'power', '0000 006D 0022 0002 0157 00AC 0028 002E'),
	(41, 19, 'play', '0000 006D 0022 0002 0157 00AC 0029 002D'),
	(42, 20, 'power', '0000 006D 0022 0002 0157 00AC 002A 002C'),
	(43, 20, 'high', '0000 006D 0022 0002 0157 00AC 002B 002B'),
	(44, 20, 'swing', '0000 006D 0022 0002 0157 00AC 002C 002A'),
	(45, 20, 'F2$Breeze', '0000 006D 0022 0002 0157 00AC 002D 0029');

INSERT INTO irSenderIndexMappingTable (irSenderID, irID, irSenderIndex)
	SELECT device.irSenderID, deviceIr.irID, deviceIr.irID FROM deviceIr JOIN device ON device.deviceID = deviceIr.deviceID;

INSERT INTO gpioBoardNetworkSetting (gpioBoardDeviceID, macAddress) VALUES (14, '02:00:5A:3C:14:01');
INSERT INTO currentSensing (airconID, gpioID) VALUES (11, 1);

INSERT INTO scenario (scenarioID, scenarioName, ordering) VALUES
	(1, 'Welcome Home', 1), (2, 'Good Night', 2), (3, 'Movie Time', 3);

INSERT INTO scenariodevice (scenarioID, deviceID, scenarioDeviceValue) VALUES
	(1, 1, 100), (1, 2, 80), (1, 3, 100), (1, 7, 100),
	(2, 1, 0), (2, 2, 0), (2, 3, 0), (2, 4, 20), (2, 5, 0), (2, 6, 0), (2, 7, 0), (2, 8, 0),
	(3, 1, 0), (3, 2, 30), (3, 3, 0), (3, 12, 10);

INSERT INTO sharedSettings (video, videoIP, audio, audioIP) VALUES (1, '127.0.0.1', 1, '127.0.0.1');

INSERT INTO cctvsetting (cctvID, cctvname, url, show, ordering) VALUES
	(1, 'Entrance', 'rtsp://127.0.0.1:8554/entrance', 1, 1),
	(2, 'Home', 'rtsp://127.0.0.1:8554/home', 1, 2);

INSERT INTO security (panicPassword, disarmKey, disarmGracePeriod) VALUES ('1948', '2468', 30);
