/*
 * Plain holder pairing a position with an image URL string.
 */
package com.draratro.singstar.playlist;

public class Tag 
{
	public int position;
	public String imageUrl;
}
