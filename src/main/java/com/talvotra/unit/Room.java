/*
 * Holds a room's id, name, scenario flag and device list.
 */
package com.talvotra.unit;

import java.util.ArrayList;
import java.util.List;

public class Room{

	int roomID;
	String roomName;

	boolean inScenario = false;

	public List<Device> deviceList = new ArrayList<Device>();


	public int getRoomID() {
		return roomID;
	}


	public void setRoomID(int roomID) {
		this.roomID = roomID;
	}


	public String getRoomName() {
		return roomName;
	}


	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}


	public boolean isInScenario() {
		return inScenario;
	}


	public void setInScenario(boolean inScenario) {
		this.inScenario = inScenario;
	}


	/**
	 * Replaces the list with a copy of the argument rather than appending to it; later changes to
	 * the argument don't show here, and a null argument throws.
	 */
	public void addDevice(List<Device> devices) {
		this.deviceList = new ArrayList<Device>(devices);
	}

}
