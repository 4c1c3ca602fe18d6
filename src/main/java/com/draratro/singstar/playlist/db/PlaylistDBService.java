/*
 * Holds one SQLiteDatabase opened through the helper: getWritableDatabase opens it only when none
 * is held or the held one is closed, and close shuts it only while it is open, so calling either
 * twice neither reopens nor double-closes.
 */
package com.draratro.singstar.playlist.db;

import android.database.sqlite.SQLiteDatabase;

import com.draratro.singstar.playlist.PlaylistCallbacks;

public class PlaylistDBService 
{
	private SQLiteDatabase database;
	private PlaylistDBHelper playlistDBHelper;
	private PlaylistCallbacks callbacks;
	
	public PlaylistDBService(PlaylistDBHelper playlistDBHelper, PlaylistCallbacks callbacks)
	{
		this.playlistDBHelper = playlistDBHelper;
		this.callbacks = callbacks;
	}
	
	public void getWritableDatabase()
	{
		if(database == null || !database.isOpen())
		{
			database = playlistDBHelper.getWritableDatabase();
		}
	}
	
	public void close()
	{
		if(database != null && database.isOpen())
		{
			database.close();
		}
	}
	
}
