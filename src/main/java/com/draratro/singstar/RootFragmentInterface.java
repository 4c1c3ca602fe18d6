/*
 * Contract for handing a fragment the MainActivityControllerActivity it works with.
 */
package com.draratro.singstar;

public interface RootFragmentInterface {
	void setActivity(MainActivityControllerActivity skControllerActivity);
}
