package com.draratro.singstar.network;

public class MenuItemCodes
{
//	0x00000000 - All Off 
//	0x00000001 - Mic 
//	0x00000002 - VFX 
//	0x00000004 - Playlist 
	
	public static int featureOptionNone = 0xFFFFFFFF;
	/**
	 * Each flag is a distinct bit, so flags combine with OR; for example, 1|4 gives 5.
	 */
	public static int featureOptionMicrophone = 0x00000001;
	public static int featureOptionVFX = 0x00000002;
	public static int featureOptionPlaylist = 0x00000004;
}
