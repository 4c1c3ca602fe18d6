/*
 * Receives playlist set, remove and add results, each with an error flag, plus an empty-catalogue
 * notice.
 */
package com.draratro.singstar.playlist;

public interface PlaylistCallbacks {
	public void setPlayListCallback(PlaylistResponse resp, boolean error);
	public void removePlaylistCallback(boolean error);
	public void addPlaylistCallback(boolean error);
	public void catalogueEmptyCallback();
}
