/*
 * Holds one unit's state: its ID, name, UUID and type, a current value with two payload integers,
 * an IR sender ID and port, a progress-bar flag, scenario and update flags, and a list of
 * ACShortcut scenes. The UUID may end with a gang suffix after '#'. Both getTrimmedUUID and
 * getGangID parse that suffix, and both read UUID without a null check.
 */
package com.talvotra.unit;

import java.util.ArrayList;

public class Device{

	int deviceID;
	String deviceName;
	String UUID;
	int deviceValue;
	int payLoad1;
	int payLoad2;
	int deviceTypeID;
	
	int irSenderID = -1;
	int irSenderPort = 0;
	
	boolean showProgressbar = false;
	
	int ordering = 0;
	
	boolean inScenario = false;
	
	boolean rfUpdated = false;
	
	/**
	 * Starts empty, and setDeviceScene uses ArrayList.set, which only replaces an existing slot
	 * and throws IndexOutOfBoundsException otherwise, so entries must first be added through
	 * getSceneList.
	 */
	ArrayList<ACShortcut> sceneList = new ArrayList<ACShortcut>();
	
	
	/**
	 * Leaves name and UUID null and numeric fields at 0, so setUUID must run before getTrimmedUUID
	 * or getGangID.
	 */
	public Device(){
		
		rfUpdated = false;
		inScenario = false;
		
	}


	public Device(String deviceName, String UUID, int deviceTypeID){

		this.deviceName = deviceName;
		this.UUID = UUID;
		this.deviceTypeID = deviceTypeID;

		rfUpdated = false;	
		inScenario = false;

	} 


	public int getDeviceID() {
		return deviceID;
	}


	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}


	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}




	public int getDeviceTypeID() {
		return deviceTypeID;
	}


	public void setDeviceTypeID(int deviceTypeID) {
		this.deviceTypeID = deviceTypeID;
	}




	public int getordering() {
		return ordering;
	}
	
	
	public int getDeviceValue() {
		return deviceValue;
	}


	public void setDeviceValue(int deviceValue) {
		this.deviceValue = deviceValue;
	}


	public int getPayLoad1() {
		return payLoad1;
	}


	public void setPayLoad1(int payLoad1) {
		this.payLoad1 = payLoad1;
	}


	public void setOrdering(int ordering) {
		this.ordering = ordering;
	}


	public int getPayLoad2() {
		return payLoad2;
	}


	public void setPayLoad2(int payLoad2) {
		this.payLoad2 = payLoad2;
	}


	public boolean isInScenario() {
		return inScenario;
	}


	public void setInScenario(boolean inScenario) {
		this.inScenario = inScenario;
	}


	public boolean isRfUpdated() {
		return rfUpdated;
	}

	public void setRfUpdated(boolean isRfmsg) {
		this.rfUpdated = isRfmsg;
	}


	/**
	 * Cuts the last two characters whenever '#' appears, e.g. "AB12#1" gives "AB12"; this removes
	 * the whole suffix only when exactly one character follows the '#'.
	 */
	public String getTrimmedUUID(){

		String subUUID;

		subUUID =  UUID.contains("#")?
				(String) UUID.subSequence(0, UUID.length()-2)
				: getUUID();

		return subUUID;
	}

	/**
	 * Parses everything after the first '#' as an int, so "AB12#2" gives 2 and returns 0xF1; gang
	 * 1, any other number, or no '#' all give 0xF0, and a non-numeric suffix throws
	 * NumberFormatException.
	 */
	public byte getGangID(){

		int gangID;

		// the gang number follows the '#' in the UUID
		gangID =  UUID.contains("#")?
				Integer.parseInt((String) UUID.subSequence(UUID.indexOf("#")+1, 
														UUID.length()))
				:0;

		switch( gangID ){
		case 1: return (byte)0xF0;
		case 2: return (byte)0xF1;

		}

		return (byte)0xF0;
	}


	public int getIrSenderID() {
		return irSenderID;
	}


	public void setIrSenderID(int irSenderID) {
		this.irSenderID = irSenderID;
	}


	public int getIrSenderPort() {
		return irSenderPort;
	}


	public void setIrSenderPort(int irSenderPort) {
		this.irSenderPort = irSenderPort;
	}

	public void setProgressbar(boolean show) {
		showProgressbar = show;
	}

	public boolean getProgressbarstatus() {
		return showProgressbar;
	}
	
	public ACShortcut getDeviceScene(int index){
		return sceneList.get(index);
		
	}
	
	public void setDeviceScene(int index, ACShortcut sc){
		this.sceneList.set(index, sc);
	}
	
	public int getDeviceSceneListSize(){
		return this.sceneList.size();
	}
	

	/**
	 * Returns the list itself, so changes made by a caller alter this device's scenes.
	 */
	public ArrayList<ACShortcut> getSceneList() {
		return sceneList;
	}



}
