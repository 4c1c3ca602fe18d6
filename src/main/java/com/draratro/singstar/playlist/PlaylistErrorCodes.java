package com.draratro.singstar.playlist;

/**
 * 
 * Defines the error codes used for the playlist.
 *
 */
public class PlaylistErrorCodes {
	
	/** Error code that is given if the playlist was empty */
	public static int playlistEmpty = 1;
	
	/** Error code that is given if the catalogue was empty */
	public static int catalogueEmpty = 2;
	
	/** Error code that is given if there occurred any error that is more generic */
	public static int errorRetrieving = 3;
	
	/** Error code that is given if there was an error retrieving the catalogue */
	public static int failedToGetCatalogue = 4;
	
	/** Error code that is given if the playlist was full and the user tried adding more songs to the playlist */
	public static int playlistFull = 5;
	
	/** Error code that is given if the microphone is unassigned */
	public static int micUnassigned = 6;
	
	/** Error code that is given if there occured an error while deleting songs in playlist */
	public static int unsuccessful_delete = 7;
	
	/** Error code that is given if there occured an error while re-ordering songs in the playlist */
	public static int unsuccessful_reorder = 9;
	
	/** Error code that is given if there occured an error while initialising the microphone */
	public static int micFailed = 10;
	
}
