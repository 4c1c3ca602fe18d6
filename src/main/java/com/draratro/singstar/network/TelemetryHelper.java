/*
 * Builds a TelemetryPacket from the device's manufacturer and model name, the fixed platform
 * string "ANDROID", the OS release string, and a form factor of TABLET or PHONE based on the
 * screen size class.
 */
package com.draratro.singstar.network;

import android.content.Context;
import android.content.res.Configuration;

/**
 * This class offers methods for fetching values that will comprise a telemetry packet.
 * 
 */
public class TelemetryHelper {

	private Context context;
	
	private String devicePlatform =		"ANDROID";
												
	public TelemetryHelper(Context context) {
		this.context = context;
	}
	

	public TelemetryPacket getTelemetryPacket() {
		
		String manufacturer = getDeviceName();
		String OSVersion = getRelease();
		String formFactor;
		
		if(isTablet(context)){
			formFactor =  "TABLET";
		}else{
			formFactor = "PHONE";
		}
		
		return new TelemetryPacket(manufacturer, devicePlatform, OSVersion, formFactor);
	}

	public boolean isTablet(Context context) {
	     // Only the large and xlarge size classes count as a tablet; small, normal and undefined
	     // sizes give PHONE.
	     boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	     boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	     return (xlarge || large);
	}
	public String getDeviceName() {
	    final String manufacturer = android.os.Build.MANUFACTURER;
	    final String model = android.os.Build.MODEL;
	    // The match is case-sensitive: manufacturer "abc" with model "abc 7" gives "Abc 7", while
	    // model "z1" gives "Abc z1".
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}	
	
	public String getRelease() {
		return android.os.Build.VERSION.RELEASE;
	}
	
    /**
     * Returns "" for null or empty input, and otherwise upper-cases only the first character.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        } 
    }	
	
}
