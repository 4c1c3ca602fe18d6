/*
 * Callback interface that takes an int visibility value for an error message.
 */
package com.draratro.singstar;

public interface ErrorMessageVisibility {
	public void setErrorMessageVisibility(int visibility);
}
