package com.draratro.singstar.playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed catalogue: the album art url pattern and the songs, in the console's order.
 */
public class CatalogueResponse {

	private String albumUrl;
	/**
	 * Starts as an empty list, so there is always a list to count.
	 */
	private List<Song> songs = new ArrayList<Song>();

	public void setAlbumUrl(String albumUrl) { this.albumUrl = albumUrl; }
	public String getAlbumUrl() { return albumUrl; }
	public void setSongs(List<Song> songs) { this.songs = songs; }
	public List<Song> getSongs() { return songs; }
}
