package com.draratro.singstar.playlist;

/**
 * The following interface is required so that 
 * the view can be checked to see if it is 
 * valid and so that it can be reused, rather
 * than the view being recreated no matter what
 *
 *
 */
public interface ValidImageCallback 
{
	/**
	 * position and songId identify the view together. true means the view can be kept.
	 */
	boolean isImageViewValid(int position, String songId);
}
