package com.draratro.singstar;

/**
 * Notified when the back button is pressed.
 */
public interface BackButtonPressCallback {
	/**
	 * Takes and returns nothing, so a handler cannot report consuming the press.
	 */
	public void backButtonPressed();
}
