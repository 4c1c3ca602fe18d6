/*
 * Talks to the playlist endpoints of a server at a given ip and port, with each request running on
 * an AsyncTask. getPlaylist issues a GET, parses the body with PlaylistResponseDeserializer and
 * copies artist, title and image URL onto each item from the catalogue passed in. It then returns
 * the result to the playlist callback with a second argument of false. reorderPlaylist and
 * removeSongs build JSON bodies by string concatenation and POST them, and the boolean outcome
 * plus an operation code goes to the success callback.
 */
package com.draratro.singstar.playlist.http;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draratro.singstar.playlist.CallSuccessCallback;
import com.draratro.singstar.playlist.CatalogueResponse;
import com.draratro.singstar.playlist.PlaylistCallbacks;
import com.draratro.singstar.playlist.PlaylistItem;
import com.draratro.singstar.playlist.PlaylistResponse;
import com.draratro.singstar.playlist.PlaylistResponseDeserializer;
import com.draratro.singstar.playlist.Song;

import java.util.List;

public class PlaylistHttpClient
{
	private String TAG = "PlaylistHttpClient";
	private String ip;
	private int port;
	
	private PlaylistCallbacks playlistCallbacks;
	private CallSuccessCallback  callSuccessCallback;
	private HttpClient httpClient;
	
	private static final String getPlaylist = "getPlaylist";
	private static final String addPlaylist = "addPlaylist";
	private static final String deletePlaylist = "deletePlaylist";
	private static final String orderPlaylist = "orderPlaylist";
	
	
	/**
	 * Simply sets the class fields
	 * @param ip
	 * @param port
	 * @param playlistCallback
	 * @param httpClient
	 * @param callSuccessCallback
	 */
	public PlaylistHttpClient(String ip, int port, PlaylistCallbacks playlistCallback, HttpClient httpClient,
			CallSuccessCallback callSuccessCallback)
	{
		this.ip = ip;
		this.port = port;
		this.playlistCallbacks = playlistCallback;
		this.httpClient = httpClient;
		this.callSuccessCallback = callSuccessCallback;
	}
	
	public void reorderPlaylist(int versionId, int entryId, int offset)
	{
		// Numbers are written unquoted: versionId 5, entryId 12 and offset -2 give
		// {"versionId":5,"entryId":12,"offset":-2}.
		String content = "{";
		content += "\"versionId\":";
		content += versionId;
		content += ",\"entryId\":";
		content += entryId;
		content += ",\"offset\":";
		content += offset;
		content += "}";
		new HttpPlaylistPost(content).execute(orderPlaylist);
	}
	
	public void removeSongs(List<String> ids, String version)
	{
		// The version string and ids are inserted verbatim, so they must already be valid JSON
		// values; version 3 with ids 4 and 9 gives {"versionId":3, "array":[4,9]}.
		String content = "{\"versionId\":" + version + ", \"array\":[";		
		for(int i = 0;i<ids.size();i++)
		{
			content = content + ids.get(i);
			if(i != ids.size()-1)
			{
				content = content + ",";
			}
		}
		content = content + "]}";
		new HttpPlaylistPost(content).execute(deletePlaylist);
	}
	
	/**
	 * This method will populate the playlist response object
	 * with information from the catalogue response
	 * @param catalogueResponse
	 * @param playlistResponse
	 */
	private PlaylistResponse populateResponse(CatalogueResponse catalogueResponse, PlaylistResponse playlistResponse)
	{
		// Matching is by songId string equality, and the first matching song wins. Items with no
		// match keep whatever artist, title and image URL they already had. The work grows with
		// the number of items times the number of songs.
		List<PlaylistItem> items = playlistResponse.getPlaylistItems();
		for(PlaylistItem item : items)
		{
			String playlistId = item.getSongId();
			List<Song> songs = catalogueResponse.getSongs();
			for(Song s: songs)
			{
				if(s.getSongId().equals(playlistId))
				{
					item.setArtist(s.getArtist());
					item.setTitle(s.getTitle());
					item.setImageUrl(s.getImageUrl());
					break;
				}
			}
		}
		return playlistResponse;
	}
	
	/**
	 * Uses the gson library to convert the json strings
	 * into objects
	 * @param playListJson
	 * @return
	 */
	private PlaylistResponse convertJsonToPlaylist(String playListJson)
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(PlaylistResponse.class, new PlaylistResponseDeserializer());
		Gson gson = gsonBuilder.create();
		return gson.fromJson(playListJson, PlaylistResponse.class);
	}
	
	/**
	 * This method is used to initiate the asynctask
	 * for the get playlist request
	 * @param catalogue
	 */
	public void getPlaylist(CatalogueResponse catalogue)
	{
		// The task keeps the catalogue so its background step can fill in item details after
		// parsing.
		new HttpPlaylistGetTask(catalogue).execute(getPlaylist);
	}

	class HttpPlaylistGetTask extends AsyncTask<String, Void, PlaylistResponse> 
	{
	    private CatalogueResponse catalogueResponse;
	    	    
	    public HttpPlaylistGetTask(CatalogueResponse catalogueResponse) 
		{
			this.catalogueResponse = catalogueResponse;
		}

		protected PlaylistResponse doInBackground(String... urls) 
	    {
	    	PlaylistResponse playlistResponse = null;
	    	try 
            {
	    		
	        	String jsonResponse = httpClient.httpGet(httpClient.getUrl(ip, port, urls[0]));
	        	// An exception in parsing or in filling details is caught below, and the task then
	        	// returns whatever response was assigned, possibly null or only partly filled.
	        	playlistResponse = convertJsonToPlaylist(jsonResponse);
	        	populateResponse(catalogueResponse, playlistResponse);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
	    	return playlistResponse;
	    }
	    
	    protected void onPostExecute(PlaylistResponse playlistResponse) 
	    {
	        // The second argument is always false here; PlaylistService passes true only when the
	        // catalogue itself is missing.
	        playlistCallbacks.setPlayListCallback(playlistResponse, false);
	    }
	 }
	
	
	class HttpPlaylistPost extends AsyncTask<String, Void, Boolean> 
	{
	    private Exception exception;
	    private String content;
	    private int successCode;
	    
	    public HttpPlaylistPost(String content) 
		{
			this.content = content;
		}

	    protected Boolean doInBackground(String... urls) 
	    {
	    	boolean success = false;
	    	try 
            {
	        	boolean response = httpClient.httpPost(httpClient.getUrl(ip, port, urls[0]), content);
	        	// Maps the path to an operation code: orderPlaylist gives reorder, deletePlaylist
	        	// gives delete, and anything else gives unknown.
	        	if(urls[0].equals(orderPlaylist))
				{
					successCode = HttpOperationCode.reorderPlaylist;
				}
				else if(urls[0].equals(deletePlaylist))
				{
					successCode = HttpOperationCode.deletePlaylist;
				}
				else
				{
					successCode = HttpOperationCode.unknown;
				}
	            return response;
	        } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
	    	return success;
	    }
	     
	    protected void onPostExecute(Boolean success) 
	    {
	        // Runs on the UI thread after the POST; success is false when the status was not 200
	        // or 201 or the request failed.
	        callSuccessCallback.callSuccessCallback(success, successCode);
	    }    
	}
	
	
}
