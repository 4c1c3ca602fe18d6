/*
 * Callback interface with a single no-argument method, finishActivity.
 */
package com.draratro.singstar;

public interface EndApplicationCallback {
	void finishActivity();
}
