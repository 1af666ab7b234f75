/*
 * Lists per-project values: main page action, logo resource id, Wi-Fi default, firmware types, IR
 * information map.
 */
package com.talvotra.config;

import java.util.HashMap;

public interface ProjectSettingsInterface {
	public String getMainPageAction();
	public int getAppLogoResID();
	public boolean isWIFIDefaultOn();
	public String getFirmwareType();
	public int getVDPFirmwareType();
	public HashMap<String, Object> getIRInformationMap();
}
