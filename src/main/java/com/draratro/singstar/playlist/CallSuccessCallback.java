/*
 * Callback reporting whether a call succeeded, with an int telling which menu made it.
 */
package com.draratro.singstar.playlist;

public interface CallSuccessCallback {
	void callSuccessCallback(boolean success,int whichMenu);
}
