/*
 * Single-method callback for setting a list view's enabled state on or off.
 */
package com.ralverio.companionutil;

public interface ListViewEnability {

	public void setListViewEnabled(boolean isEnable);
	
}
