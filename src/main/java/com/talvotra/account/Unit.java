/*
 * Keeps the unit's identifiers in mutable static strings, one shared copy for the whole process.
 */
package com.talvotra.account;

public class Unit {
	public static String unitID = "";

	public static String floor = "";
	public static String userID = "";

	public static String groupID = "";

	public static String towerid = "";

	public static String unituniqueid = "";

	public static String firmwareid = "";
}
