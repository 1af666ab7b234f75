/*
 * Holds a scenario's id, name and device list.
 */
package com.talvotra.unit;

import java.util.ArrayList;
import java.util.List;

public class Scenario{

	int scenarioID;
	String scenarioName;

	List<Device> deviceList = new ArrayList<Device>();


	public int getScenarioID() {
		return scenarioID;
	}


	public void setScenarioID(int scenarioID) {
		this.scenarioID = scenarioID;
	}


	public String getScenarioName() {
		return scenarioName;
	}


	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}


	/**
	 * Keeps the caller's list itself, not a copy, so both sides see later changes; Room.addDevice
	 * copies instead.
	 */
	public void setDeviceList(List<Device> deviceList) {
		this.deviceList = deviceList;
	}

}
