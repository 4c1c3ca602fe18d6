package com.draratro.singstar.playlist.http;

/**
 * Used to notify listeners as to which
 * operation was successfully run, combined
 * with the boolean value
 *
 */
public class HttpOperationCode 
{
	// The following are to be used to say
	// what operation was done to the playlist
	// i.e. add to the playlist
	public static final int addPlaylist = 1;
	/**
	 * Passed with the success flag to CallSuccessCallback. unknown (0) means the path matched no
	 * known operation.
	 */
	public static final int reorderPlaylist = 2;
	public static final int deletePlaylist = 3;
	public static final int unknown = 0;
}
