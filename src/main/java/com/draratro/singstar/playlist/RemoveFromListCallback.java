/*
 * Single-method callback that receives an entry id string.
 */
package com.draratro.singstar.playlist;

public interface RemoveFromListCallback 
{
	void removeFromList(String entryId);
}
