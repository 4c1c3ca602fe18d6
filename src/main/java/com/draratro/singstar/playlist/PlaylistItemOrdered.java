package com.draratro.singstar.playlist;

/**
 *
 * This class defines all the objects that are used in the Adapter to store the values of the rows in the listview.
 *
 */
public class PlaylistItemOrdered {
	
	/** Used to store the position of each item in the list */
	public int orderInList;
	
	/** Stores the state of the current song */
	public boolean currentPlaying = false;
	
	/** Stores the state to identify if the current song has already been played */
	public boolean played = false;
	
	/** Stores the ID of an individual song */
	public String songId;
	
	/** Stores the artist name */
	public String artist;
	
	/** Stores the title of the song */
	public String title;
	
	/** Stores the image url of the song */
	public String imageUrl;
	
	/** Stores the playlist ID of the item, used as key for its checkbox status */
	public String playlistId;
	
	/** Stores the ID of an individual item in the playlist. If the same song is in the playlist twice, both will have a different entryId */
	public String entryId;
	
	/**
	 * 
	 * Defines equals method to compare two entries.
	 * 
	 *
	 * @param o Object containing information about the PlaylistItemOrdered
	 * @return True if o is this object, or if songId, artist, title, imageUrl, playlistId and entryId are set and match in both objects, false otherwise
	 */
	@Override
	public boolean equals(Object o) {
		boolean returnbool = (o == this);
		
			// Only the exact class matches, so a subclass instance is never equal.
			if (o != null && o.getClass().equals(PlaylistItemOrdered.class)) {
			
			PlaylistItemOrdered i = (PlaylistItemOrdered) o;
			
			// If any of the six fields is null on either object, the result is false, unless an
			// object is compared with itself.
			if (songId != null && artist != null && title != null && imageUrl != null && playlistId != null && entryId != null) {
				if (i.songId != null && i.artist != null && i.title != null && i.imageUrl != null && i.playlistId != null && i.entryId != null) {
					if (songId.equals(i.songId) && artist.equals(i.artist) && title.equals(i.title) && imageUrl.equals(i.imageUrl)
							&& playlistId.equals(i.playlistId) && entryId.equals(i.entryId)) {
						returnbool = true;
					} 
				}
			}
		}
		
		return returnbool;
	}
	
	/**
	 * Built from the fields that equals compares, so equal entries hash alike.
	 */
	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] { songId, artist, title, imageUrl, playlistId, entryId });
	}
	
}
