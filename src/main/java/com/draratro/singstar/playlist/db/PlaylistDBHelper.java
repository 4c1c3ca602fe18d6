/*
 * SQLite helper for a database named applicationdata that creates a catalogueItems table of song
 * id, artist, title and an optional image blob. Creation is guarded by a sqlite_master lookup, and
 * an upgrade drops that table and recreates it, losing its rows.
 */
package com.draratro.singstar.playlist.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PlaylistDBHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "applicationdata";
	private static final int DATABASE_VERSION = 1;
	private static final String CATALOGUE_ITEMS = "create table " + "catalogueItems" + " (_id integer primary key autoincrement, " + 
			"songid text not null, artist text not null," + "title text not null," + "image blob);";
	private static final String VERSION_NUMBER = "create table versionNumber";
	
	
	/**
	 * The version comes from the caller, so onUpgrade runs when the number passed is larger than
	 * the one stored on the device.
	 */
	public PlaylistDBHelper(Context context, int versionNumber)
	{
		super(context, DATABASE_NAME, null, versionNumber);
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) 
	{
		if(!doesTableExist("catalogueItems", database))
		{
			database.execSQL(CATALOGUE_ITEMS);
		}
	}
	
	
	
	private boolean doesTableExist(String tableName, SQLiteDatabase db) 
	{
	  Cursor cursor = null;
	  boolean exists = false;
	  try {
	    // The table name is bound as a parameter, not concatenated into the query text.
	    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
	    cursor = db.rawQuery(sql, new String[]{tableName});
	    while (! cursor.isAfterLast()) 
	    {
	      cursor.moveToNext();
	      exists = true;
	    }
	  } finally {
	    if (cursor != null) {
	      cursor.close();
	    }
	  }
	  return exists;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.w(PlaylistDBHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "
		        + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS catalogueItems");
	    // Rebuilds the dropped table so the database ends with the same schema as a fresh install.
	    onCreate(db);
	}
	
}
