package com.draratro.singstar.mic;

/**
 * Callback to support error handling when starting the mic.
 */
public interface MicStartupErrorCallback {

	/**
	 * Asks the implementer to indicate to the user that an error has occured.
	 */
	public void errorStartingMic();
	
}
