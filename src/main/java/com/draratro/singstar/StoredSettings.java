package com.draratro.singstar;

import android.content.SharedPreferences;

/**
 * Gets and stores shared preferences.
 *
 */
public class StoredSettings {

	private static final String IP_ADDRESS = "IP_ADDRESS";
	
	/**
	 * The stored key string is "MIC_COLOR"; changing it would lose colors already saved.
	 */
	private static final String MIC_COLOR = "MIC_COLOR";

	public static final String IP_SETTINGS  = "IP_SETTINGS";
	public static final String MIC_SETTING = "MIC_SETTINGS";
	
	/**
	 * Get the currently saved IP address, iff one has been saved. Otherwise return null.
	 * 
	 * @param settings The SharedPreferences containing all settings for the app.
	 * @return the IP address.
	 */
	static public String getIPAddress(SharedPreferences settings) {
		// null means no address was ever saved.
		return settings.getString(IP_ADDRESS, null);
	}
	
	/**
	 * Save the IP address to the UI settings
	 * 
	 * @param settings The SharedPreferences containing all settings for the app.
	 * @param address The IP address to be stored.
	 */
	static public void setIPAddress(SharedPreferences settings, String address) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(IP_ADDRESS, address);
		// commit() writes synchronously, so the value is persisted before this returns.
		editor.commit();
	}

	/**
	 * Save the MicColor to Settings
	 * 
	 * @param settings The SharedPreferences containing all settings for the app.
	 * @param colorId The id of the color to be stored.
	 */
	static public void setMicColor(SharedPreferences settings, int colorId) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(MIC_COLOR, colorId);
		editor.commit();
	}
	
	/**
	 * Get the MicColor set in Settings
	 * 
	 * @param settings The SharedPreferences containing all settings for the app.
	 * 
	 * @return The color id of the mic.
	 */
	static public int getMicColor(SharedPreferences settings) {
		// 0 means no color saved; Android never assigns 0 as a resource id, so callers can test
		// for it.
		return settings.getInt(MIC_COLOR, 0);
	}
}
