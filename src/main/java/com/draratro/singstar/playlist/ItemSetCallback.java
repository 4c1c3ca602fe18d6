/*
 * Callback that receives playlist rows, passed as an untyped Object.
 */
package com.draratro.singstar.playlist;

public interface ItemSetCallback {
	
	public void setPlaylistItems(Object rows);
}
