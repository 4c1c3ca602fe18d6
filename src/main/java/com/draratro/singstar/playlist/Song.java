package com.draratro.singstar.playlist;

/**
 * One song of the console's catalogue. The image url is filled in after parsing.
 */
public class Song {

	private String songId;
	private String artist;
	private String title;
	private String imageUrl;

	public Song(String songId, String artist, String title) {
		this.songId = songId;
		this.artist = artist;
		this.title = title;
	}

	public String getSongId() { return songId; }
	public String getArtist() { return artist; }
	public String getTitle() { return title; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
}
