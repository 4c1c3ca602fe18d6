/*
 * Gives four activities each a distinct string code, "1" through "4", as compile-time constants.
 */
package com.draratro.singstar;

public class CrossActivityCommunicationCodes {
	public static final String micActivity = "1";
	public static final String helpActivity = "2";
	public static final String discoveryActivity = "3";
	public static final String pinEntryActivity = "4";
}
