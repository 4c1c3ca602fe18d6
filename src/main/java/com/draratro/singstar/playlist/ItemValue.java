package com.draratro.singstar.playlist;

/**
 * Value object for displaying an item in the playlist.
 */

public class ItemValue {

	/**
	 * Fields are public and mutable, so status and id can change after construction.
	 */
	public boolean status;
	public String id;

	public ItemValue(boolean status, String id) {
		this.status = status;
		this.id = id;
	}
}
