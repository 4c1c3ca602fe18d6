/*
 * Shared float constants used as fixed ratios; what each one scales is set by the code that reads
 * them.
 */
package com.draratro.singstar.playlist;

public class PlaylistSizeRatios 
{
	public static final float orderTextSizeRatio = 0.1308F;
	public static final float textSizeWidthRatio = 0.4F;
	public static final float textWidthCatalogue = 0.6F;
	public static final float playButtonRatio = 0.0908F;
	public static final float micImageHeightWidthRatio = 0.63F;
	public static final float playlistImageHeightWidthRatio = 1.5211F;
	public static final float numberOfSongsRatio = 0.0564F;
	
	
}
