/*
 * Holds a playlist version ID with its items; the item list starts empty, not null.
 */
package com.draratro.singstar.playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistResponse {
	
	private String versionId;
	private List<PlaylistItem> playlistItems = new ArrayList<PlaylistItem>();
	
	public void setVersionId(String versionId) { this.versionId = versionId; }
	public String getVersionId() { return versionId; }
	public void setPlaylistItems(List<PlaylistItem> playlistItems) { this.playlistItems = playlistItems; };
	public List<PlaylistItem> getPlaylistItems() { return playlistItems; };
	/**
	 * Counts whatever list is currently set, so it throws if null was passed to setPlaylistItems.
	 */
	public int getTotalPlaylistItems() { return playlistItems.size(); };
	
}
