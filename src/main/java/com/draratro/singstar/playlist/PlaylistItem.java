package com.draratro.singstar.playlist;

/**
 *
 * Holds information about an individual song that is currently in the playlist.
 *
 */
public class PlaylistItem {
	
	/** Stores the ID of an individual song */
	private String songId;
	
	/** Stores the name of the song */
	private String title;
	
	/** Stores the name of the artist */
	private String artist;
	
	/** Stores the image url of the song */
	private String imageUrl;
	
	/** Stores the ID of an individual item in the playlist. If the same song is in the playlist twice, both will have a different entryId */
	private String entryId;
	
	/** Stores the state of the current song */
	private PlayedState state;
	
	/** Stores the final position in the list */
	private Integer finalPosition;

	/**
	 * 
	 * Setter to set the ID of the song.
	 * 
	 *
	 * @param songId SongId of one particlar song
	 */
	public void setSongId(String songId) { this.songId = songId; }
	
	/**
	 * 
	 * Getter to return SongId.
	 * 
	 *
	 * @return SongId ID of one particular song
	 */
	public String getSongId() { return songId; }
	
	/**
	 * 
	 * Setter to store entry ID of the song item in the playlist.
	 * 
	 *
	 * @param entryId The entry Id of one particular song item in the list
	 */
	public void setEntryId(String entryId) { this.entryId = entryId; }
	
	/**
	 * 
	 * Getter to return the entry ID of the song item in the playlst.
	 * 
	 *
	 * @return entryId The entry ID of one particular song item in the list
	 */
	public String getEntryId() { return entryId; }
	
	/**
	 * 
	 * Setter to store the current state of the song item.
	 * 
	 *
	 * @param state The state name, mapped to a PlayedState
	 */
	public void setPlayedState(String state) {
		// Matching is exact and case-sensitive. Any other value maps to none, and a null state
		// throws NullPointerException.
		if (state.equals("played")) {
			this.state = PlayedState.played;
		}
		else if (state.equals("nextUp")) {
			// The server value "nextUp" maps to the constant nextup.
			this.state = PlayedState.nextup;
		}
		else if (state.equals("queued")) {
			this.state = PlayedState.queued;
		}
		else if (state.equals("playing")) {
			// "playing" maps to currentPlaying.
			this.state = PlayedState.currentPlaying;
		}
		else {
			this.state = PlayedState.none;
		}
	}
	
	/**
	 * 
	 * Getter to return the current state of the particular song item in the list.
	 * 
	 *
	 * @return state return the current state of the particular song item in the list.
	 */
	public PlayedState getPlayedState() { return state; }
	
	/**
	 * 
	 * Setter to store the artist name of the particular song item.
	 * 
	 *
	 * @param artist The name of the artist
	 */
	public void setArtist(String artist) { this.artist = artist; }
	
	/**
	 * 
	 * Getter to return artist name of the particular song item.
	 * 
	 *
	 * @return artist Returns the name of the artist.
	 */
	public String getArtist() { return artist; }
	
	/**
	 * 
	 * Setter to store the song name of the Song.
	 * 
	 *
	 * @param title SongName of one particular song
	 */
	public void setTitle(String title) { this.title = title; }
	
	/**
	 * 
	 * Getter to return the song name of the particular Song.
	 * 
	 *
	 * @return title Get the song name of the particular song item
	 */
	public String getTitle() { return title; }
	
	/**
	 * 
	 * Setter to store the imageUrl of the song item.
	 * 
	 *
	 * @param imageUrl ImageUrl string of the particular song
	 */
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	
	/**
	 * 
	 * Getter to return the ImageUrl of the particular song.
	 * 
	 *
	 * @return ImageUrl the image URL of the particular song
	 */
	public String getImageUrl() { return imageUrl; }
	
	/**
	 * 
	 * Setter to set the final position of the song item in the list.
	 * 
	 *
	 * @param finalPosition The final position of the song item in the list
	 */
	public void setFinalPosition(int finalPosition) { this.finalPosition = finalPosition; }
	
	/**
	 * 
	 * Getter to get the final position of the song item in the list.
	 * 
	 *
	 * @return finalPosition The final position of the song item in the list, or null if it was never set.
	 */
	public Integer getFinalPosition() { return finalPosition; }
	
	/**
	 * 
	 * States a song item in the playlist can be in
	 *
	 */
	public enum PlayedState {
		played, nextup, queued, currentPlaying, none
	}
	
}
