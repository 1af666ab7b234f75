/*
 * Wraps either a room or a device as one list entry and records the kind in unitType. Display
 * helpers then size and indent the name by kind, so rooms and their devices can be told apart in a
 * single list.
 */
package com.talvotra.unit;

public class Unit {

	final static int ROOM = 1;
	final static int DEVICE = 2;

	int unitType;
	int unitID;
	String unitName;

	int groupID;
	int unitTypeID;

	public Unit(Room room) {

		this.unitType = ROOM;
		this.unitID = room.getRoomID();
		this.unitName = room.getRoomName();
		// Rooms always get group -1 here, and their unitTypeID stays at its default of 0.
		this.groupID = -1;

	}

	public Unit(Device device, int grpID) {

		this.unitType = DEVICE;
		this.unitID = device.getDeviceID();
		this.unitName = device.getDeviceName();
		this.groupID = grpID;
		this.unitTypeID = device.getDeviceTypeID();
	}

	public boolean isRoom(){

		return unitType == ROOM;
	}

	public boolean isDevice(){

		return unitType == DEVICE;
	}

	public float getAdapterTextSize(){

		float size = 18;

		switch (this.unitType){

		case ROOM:
			// The default of 18 is used only for a unitType that neither constructor sets.
			size = 36;
			break;
		case DEVICE:
			size = 30;
			break;

		}

		return size;
	}
	
	
	/**
	 * Tabs indent entries by kind: two for a room and four for a device, so devices appear nested
	 * under rooms.
	 */
	public String getAdapterUnitName(){
		
		String name = this.unitName;
		
		
		switch (this.unitType){

		case ROOM:
			name = "\t\t" + this.unitName;
			break;
		case DEVICE:
			name = "\t\t\t\t" + this.unitName;
			break;
		default:
			name = "\t\t\t\t\t\t\t\t" + this.unitName;
		}
		
		return name;
		
	}

	public int getUnitType() {
		return unitType;
	}

	public int getUnitTypeID() {
		return unitTypeID;
	}

	public int getUnitID() {
		return unitID;
	}

	public String getUnitName() {
		return unitName;
	}
	
	
	public int getGroupID(){
		
		return groupID;
	}

}
