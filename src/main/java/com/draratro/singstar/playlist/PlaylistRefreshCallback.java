/*
 * One hook asking the implementer to refresh the playlist, returning a boolean.
 */
package com.draratro.singstar.playlist;

public interface PlaylistRefreshCallback {
	public boolean playListRefresh();
}
