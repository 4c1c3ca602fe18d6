package com.draratro.singstar.playlist;

import com.draratro.singstar.CatalogueServiceCreator;
import com.draratro.singstar.playlist.http.HttpClient;
import com.draratro.singstar.playlist.http.PlaylistHttpClient;

import java.util.List;

/**
 * The following class is for abstraction of the 
 * implementation of other classes when gets the
 * playlist of a room
 * For the different http client approach, there
 * should be a distinct playlist service
 *
 *
 */
public class PlaylistService implements PlaylistCallbacks, PlaylistRefreshCallback, CatalogueCallbacks, CallSuccessCallback
{
	private PlaylistCallbacks callbacks;
	private PlaylistRefreshCallback playlistRefreshCallback;
	private CallSuccessCallback successCallback;
	private int counter;
	private PlaylistHttpClient httpClient;
	
	// the following are for the catalogue client
	private CatalogueService catalogueService;
	private CatalogueServiceCreator catalogueServiceCreator;
	
	
	PlaylistService(HttpClient mHttpClient, CatalogueService catalogueService,
			 PlaylistCallbacks callbacks, PlaylistRefreshCallback playlistRefreshCallback, CallSuccessCallback successCallback )
	{
		
		this.playlistRefreshCallback = playlistRefreshCallback;
		this.catalogueService = catalogueService;
		// Registers this service as the catalogue listener, so the catalogue fetched by
		// getPlaylist comes back to setCatalogueCallback. destroy clears it again.
		this.catalogueService.setCallbacks(this, null, null);
		this.callbacks = callbacks;
		this.successCallback = successCallback;
		counter = 0;
		// The playlist client uses the same host and port as the catalogue service and reports to
		// this object, which forwards to the listeners.
		this.httpClient = new PlaylistHttpClient(catalogueService.getIpAddress(), catalogueService.getPort(), this, mHttpClient, this);
	}
	
	/**
	 * Listener fields are nulled so that async results arriving later are dropped by the null
	 * checks below. catalogueService must not be used after this.
	 */
	public void destroy()
	{
		callbacks = null;
		playlistRefreshCallback = null;
		successCallback = null;
		catalogueService.setCallbacks(null, null, null);
		catalogueService = null;
	}
	
	public void removeSongsFromPlaylist(List<String> ids, String version)
	{
		httpClient.removeSongs(ids, version);
	}
	
	/**
	 * The playlist is loaded in two steps. The catalogue comes first, and the playlist request
	 * only follows from setCatalogueCallback once songs are known.
	 */
	public void getPlaylist()
	{
		catalogueService.getCatalogue();
	}
	
	/**
	 * If the catalogue could not be loaded, report a null
	 * playlist; if it is empty, notify the empty callback;
	 * otherwise request the playlist
	 */
	@Override
	public void setCatalogueCallback(
			CatalogueResponse catalogue, boolean requiresRefresh) 
	{
		if(catalogue == null)
		{
			// true marks the null playlist as coming from the catalogue step. PlaylistHttpClient
			// passes false for its own results.
			callbacks.setPlayListCallback(null, true);
		}
		else if(catalogue.getSongs().size() == 0)
		{
			catalogueEmptyCallback();
		}
		else
		{
			httpClient.getPlaylist(catalogue);
		}
		
	}
	
	public void reorderPlaylist(int versionId, int entryId, int offset)
	{
		httpClient.reorderPlaylist(versionId, entryId, offset);
	}
	
	/**
	 * If the callback is set 
	 * call it
	 */
	@Override
	public boolean playListRefresh() 
	{
			
		if(playlistRefreshCallback != null)
		{
			playlistRefreshCallback.playListRefresh();
		}
		// Returns true whether or not a listener is set.
		return true;
	}

	/**
	 * Send the response using the listener
	 * back to class that is expecting the data
	 */
	@Override
	public void setPlayListCallback(PlaylistResponse playList, boolean catalogue) 
	{
		if(callbacks != null)
		{
			callbacks.setPlayListCallback(playList, catalogue);
		}
	}
	
	/***
	 * NOT USED
	 */
	@Override
	public void addPlaylistCallback(boolean successAdd) 
	{
		
	}
	
	/***
	 * NOT USED
	 */
	@Override
	public void removePlaylistCallback(boolean successRemove) 
	{
		
	}

	
	/**
	 * Forward the result of the delete or reorder
	 * playlist operation to the listener
	 */
	@Override
	public void callSuccessCallback(boolean success, int code) 
	{
		
		if(successCallback != null)
		{
			successCallback.callSuccessCallback(success, code);
		}
	}

	@Override
	public void catalogueEmptyCallback()
	{
		if(callbacks != null)
		{
			callbacks.catalogueEmptyCallback();
		}
		
	}

	
}
