/*
 * Loads the nativejni library on each construction and exposes one native time query.
 */
package com.draratro.singstar.jni;

public class NativeCalls {

	public NativeCalls() {
		System.loadLibrary("nativejni");
	}

	native public long getTime();
}
