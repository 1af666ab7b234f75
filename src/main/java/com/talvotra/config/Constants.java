/*
 * Gathers app-wide constants as interface fields, which are implicitly public static final:
 * database table names, shared-preference keys, intent action strings, login defaults, device
 * command codes and firmware identifiers. Changing a value changes the table, preference key or
 * action string everywhere it is used, so data stored under the old string is no longer found
 * under the new one.
 */
package com.talvotra.config;

public interface Constants {

	/**
	 * Same text as Settings.logTag.
	 */
	String logTag = "SmartHome";		

	String hotline = "(+000) 00000000";
	String email = "support@mail.example";

	// put all database table name here:
	String TABLE_SHARED_SETTINGS = "sharedSettings";
	String TABLE_ACCOUNT = "account";
	String TABLE_ACCOUNT_INFO = "accountInfo";
	String TABLE_ACCOUNT_NEW = "accountnew";
	String TABLE_ROOM = "room";
	String TABLE_DEVICE = "device";
	String TABLE_ROOM_DEVICE = "roomDevice";
	String TABLE_DEVICE_TYPE = "deviceType";
	String TABLE_DEVICE_IR = "deviceIr";
	String TABLE_SCENARIO = "scenario";
	String TABLE_SCENARIO_DEVICE = "scenariodevice";
	String TABLE_SCENARIO_SCHEDULE = "scenarioschedule";
	String TABLE_CURRENT_SENSING = "currentSensing";
	String TABLE_IR_SENDER_INDEX_MAPPING = "irSenderIndexMappingTable";
	String TABLE_CCTVSETTING = "cctvsetting";
	String TABLE_GPIO_NETWORK_SETTING = "gpioBoardNetworkSetting";
	String TABLE_RF_SETTING = "RF_Setting";
	String TABLE_RF_DEVICE_NEIGHBOUR = "RF_Device_Neighbour";

	/* Constants used to store common values to share preference */
	String CCTV_CYCLE_MODE_INTERVAL = "cctv_cycle_mode_interval";
	/**
	 * Keys for values in shared preferences; each constant is the key string, not the stored
	 * value.
	 */
	String ALARM_ARM_TIME = "alarm_arm_time";
	String ALARM_DISARM_TIME = "alarm_disarm_time";
	String SELECTED_DOORBELL = "selected_doorbell";
	String SELECTED_RINGTONE = "selected_ringtone";
	String DB_MODIFIED_TIME = "modify_time";
	String FIRST_TIME_USE = "first_time_use";
	String MAIN_MENU_JSON = "main_menu";
	String CURRENT_ACCOUNT_ID = "current_account_id";
	String ICON_NAME = "icon_name";
	String AIRCON_STATUS = "aircon_status";
	String DIMMER_LAST_VALUE = "dimmer_last_value_id_";
	String SCENE_QUICK_LAUNCH = "scene_quick_launch_id_";

	String GCM_REG_ID = "gcm_reg_id";

	/**
	 * Intent action strings; a sender and a receiver must use the identical string for a broadcast
	 * to match.
	 */
	String OPEN_CALLLIFT_SERVICE = "com.talvotra.service.CallliftService.open";
	String ARRIVED_LIFT = "com.talvotra.service.CallliftService.arrived_lift";
	String INTENT_CALL_LIFT = "com.talvotra.service.CallliftService.calllift";
	String INTENT_ARRIVED_LIFT = "com.talvotra.service.CallliftService.arrived";
	String INTENT_CLOSE_ALARM = "com.talvotra.service.AlarmService.closealarm";
	String INTENT_SHOWICON_VIDEOMAIL = "com.talvotra.service.VideoMailService.showicon";
	String INTENT_SHOWICON_NOTICEBOARD = "com.talvotra.service.NoticeBoardService.showicon";
	String INTENT_SHOWICON_MAIL = "com.talvotra.service.GetGeneralEventService.showMailicon";
	String INTENT_HIDEICON_MAIL = "com.talvotra.service.GetGeneralEventService.hideMailicon";
	String INTENT_START_TALK = "com.talvotra.intent.havePickupCall";
	String INTENT_WAIT_FOR_PICKUP_CALL = "com.talvotra.intent.waitForPickupCall";
	String INTENT_CANCEL_TALK = "com.talvotra.intent.cancelTalk";
	String INTENT_DOOR_OPEN = "com.talvotra.intent.doorOpen";
	String INTENT_STOP_RINGTONE = "com.talvotra.intent.stopRingTone";
	String INTENT_HANG_UP = "com.talvotra.intent.hangup";
	String INTENT_CARETAKER_PICK_UP = "com.talvotra.intent.caretakerPickup";
	/**
	 * Same value as ProjectSettings.ACTION_MAIN_PAGE, so the two must change together.
	 */
	String ACTION_MAIN_PAGE = "com.talvotra.controller.action.MAIN_PAGE";
	String LOGIN_EMAIL = "login_email";
	String LOGIN_PASSWORD = "login_password";
	String LOGIN_SERVER_IP = "login_server_ip";
	String LOGIN_DISPLAYNAME = "login_displayname";

	String LOGIN_DEFAULT_EMAIL = "Reserved for Sample Estate";
	String LOGIN_DEFAULT_PASSWORD = "Reserved for Sample Estate";
	String LOGIN_DEFAULT_SERVER_IP = "255.255.255.255";
	
	String ANNUNCICOM_IP = "192.168.1.43";

	// define air-con command constants
	int CURTAIN_CLOSE = 1;
	/**
	 * Numeric codes overlap across groups, for example CURTAIN_CLOSE and FIRMWARE_TABLET_RETAIL
	 * are both 1, so a code only has meaning within its own group.
	 */
	int CURTAIN_OPEN = 0;
	int AIR_CON = 1001;
	int AIR_CON_IR = 2001;
	int AV = 2002;
	/**
	 * FIRMWARE_BASIC matches ProjectSettings.FIRMWARE_TYPE, and FIRMWARE_VIDEO_DOOR_PHONE, 3,
	 * matches ProjectSettings.VDP_FIRMWARE_TYPE.
	 */
	String FIRMWARE_BASIC = "androidfree";
	String FIRMWARE_PREMIUM = "androidpremium";
	int FIRMWARE_TABLET_RETAIL = 1;
	int FIRMWARE_TABLET_PROJECT = 2;
	int FIRMWARE_VIDEO_DOOR_PHONE = 3;
	/**
	 * A preference key, unlike the firmware values just above it.
	 */
	String FIRMWARE_INFO = "firmware_info";

}
