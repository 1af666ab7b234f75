package com.talvotra.config;

/** Define configuration here **/
public interface Settings {
	boolean DEBUG_MODE = false;			//Set for developer to see debugging message 
	boolean RF_MODE = true; 			//Set to true if the project includes RF devices
	boolean keepLog = true;				//Define if keep system log
	
	String logTag = "SmartHome";
	int CYCLE_INTERVAL_MIN_TIME = 10;
	int CYCLE_INTERVAL_DEFAULT_TIME = 15;
	int ALARM_ARM_DEFAULT_TIME = 15;
	int ALARM_DISARM_DEFAULT_TIME = 30;
	
	int ALARM_PASSWORD_MAX_LENGTH = 20;			
}
