/*
 * Fixes project-wide defaults as static constants: main page action, Wi-Fi default, air-con
 * temperature, mode and speed tables, and firmware type.
 */
package com.talvotra.config;

public class ProjectSettings{
	
    /* Main page configuration */
    public static final String ACTION_MAIN_PAGE = "com.talvotra.controller.action.MAIN_PAGE";
    
	/* Wifi button configuration */
	public static final boolean WIFI_DEFAULT_TURN_ON = true;
	
	/* Temperature configuration*/
	public static final String[] TEMPERATURE = {"16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26","27","28","29","30"};
	/**
	 * A final array fixes only the reference, so any code can still change its entries.
	 */
	public static final boolean[] TEMPERATURESTATUS = {true, true, false, false, false}; 
	
	/* Speed configuration*/
	public static final boolean[] SPEEDSTATUS = {true, true, true, false, false};
	
	/**
	 * Five names each, the same length as the two five-flag status arrays above.
	 */
	public static final String[] MODE_EN = {"Cool", "Heat", "Fan", "Dry", "Off"};
	public static final String[] SPEED_EN = {"Low", "Medium", "High", "Auto", "Quiet"};	
    
	/* Firmware configuration */
	public static final String FIRMWARE_TYPE = "androidfree";
	public static final int VDP_FIRMWARE_TYPE = 3;
	
}
