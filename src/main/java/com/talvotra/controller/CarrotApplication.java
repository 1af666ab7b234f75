/*
 * Application subclass that keeps a static reference to itself for app-wide context and resources.
 * It answers ProjectSettingsInterface queries with fixed values or with ProjectSettings constants.
 */
package com.talvotra.controller;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.talvotra.config.ProjectSettings;
import com.talvotra.config.ProjectSettingsInterface;

import java.util.HashMap;

public class CarrotApplication extends Application implements ProjectSettingsInterface {
	private static CarrotApplication instance;
	@Override
	public void onCreate() {
		super.onCreate();
		// Until this runs, getAppContext returns null and getAppResources throws.
		instance = this;
	}

	public static Context getAppContext() {
		return instance;
	}

	public static Resources getAppResources() {
		return instance.getResources();
	}

	@Override
	public HashMap<String, Object> getIRInformationMap() {
		// A new map is built on each call, so a caller changing it does not affect later calls.
		HashMap<String,Object> hMap = new HashMap<String,Object>();
		hMap.put("temperaturestatus", ProjectSettings.TEMPERATURESTATUS);
		hMap.put("speedstatus", ProjectSettings.SPEEDSTATUS);
		hMap.put("speed_en", ProjectSettings.SPEED_EN);
		hMap.put("mode_en", ProjectSettings.MODE_EN);
		hMap.put("temperature", ProjectSettings.TEMPERATURE);
		return hMap;
	}

	@Override
	public String getFirmwareType() {
		return "androidfree";
	}

	@Override
	public boolean isWIFIDefaultOn() {
		return true;
	}

	@Override
	public int getVDPFirmwareType() {
		return ProjectSettings.VDP_FIRMWARE_TYPE;
	}

	@Override
	public String getMainPageAction() {
		return "com.talvotra.controller.action.MAIN_PAGE";
	}

	@Override
	public int getAppLogoResID() {
		return R.drawable.carrot_cloud;
	}
}
