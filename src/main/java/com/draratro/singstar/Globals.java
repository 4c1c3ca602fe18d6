/*
 * Holds one compile-time boolean constant, set to false.
 */
package com.draratro.singstar;

public final class Globals {
	public static final boolean DEBUG_BUILD = false;
}
