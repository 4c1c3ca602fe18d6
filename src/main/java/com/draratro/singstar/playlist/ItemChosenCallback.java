/*
 * Callback that reports whether an item was chosen.
 */
package com.draratro.singstar.playlist;

public interface ItemChosenCallback {

	public void itemChosen(boolean chosen);
}
