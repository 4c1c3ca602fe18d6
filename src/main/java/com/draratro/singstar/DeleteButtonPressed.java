/*
 * Callback interface with one no-argument method for a delete button press.
 */
package com.draratro.singstar;

public interface DeleteButtonPressed {
	void deleteButtonPressed();
}
