/*
 * Groups integer codes for connection failures, disconnect reasons and an empty game search;
 * values run -1 to 4, then 6, then 20 to 22.
 */
package com.draratro.singstar;

public class ConnectionErrorCodes {
	public static int ERROR_INVALID = -1;
	public static int ERROR_TOO_MANY_CONNECTIONS = 0;
	public static int ERROR_FAILED_CODE_ENTRY = 1;
	public static int ERROR_VERSION_MISMATCH = 2;
	public static int ERROR_INVALID_IDENTIFIER = 3;
	public static int ERROR_MAX = 4;
	
	public static int HIGHER_PRIORITY_MIC_INSERTED = 6;
	
	public static int NETWORK_ERROR_DISCONNECT = 20;
	public static int USER_DISCONNECT = 21;
	
	public static int NO_GAMES_FOUND = 22;

}
