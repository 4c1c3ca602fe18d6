/*
 * Fetches a song catalogue from, and posts song lists to, a server at a fixed ip and port, with
 * each request running on an AsyncTask. getCatalogue issues a GET on the getCatalogue path, parses
 * the body with CatalogueResponseDeserializer and fills each song's image URL from the album URL
 * template. It then hands the result, or null on an empty body or error, to the catalogue callback
 * on the UI thread. addSongs joins the given ids into a JSON array body for a POST to addPlaylist
 * and reports the boolean outcome, with an operation code, to the success callback.
 */
package com.draratro.singstar.playlist.http;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draratro.singstar.playlist.CallSuccessCallback;
import com.draratro.singstar.playlist.CatalogueCallbacks;
import com.draratro.singstar.playlist.CatalogueResponse;
import com.draratro.singstar.playlist.CatalogueResponseDeserializer;
import com.draratro.singstar.playlist.PlaylistCallbacks;
import com.draratro.singstar.playlist.Song;

import java.util.List;

public class CatalogueListHttpClient 
{
	private String TAG = "PlayListHttpClient";
	private final String ip;
	private final int port;
	
	private PlaylistCallbacks callbacks;
	private CatalogueCallbacks catalogueCallback;
	private HttpClient httpClient;
	private CallSuccessCallback addSongsCallback;
	
	private static final String getCatalogue = "getCatalogue";
	private static final String addPlaylist = "addPlaylist";
	
	public CatalogueListHttpClient(String ip, int port, CatalogueCallbacks catalogueCallback, HttpClient httpClient,
			CallSuccessCallback addSongsCallback)
	{
		this.ip = ip;
		this.port = port;
		this.catalogueCallback = catalogueCallback;
		this.httpClient = httpClient;
		this.addSongsCallback = addSongsCallback;
	}
	
	// Fill in each song's image url from the
	// album url template of the catalogue
	private CatalogueResponse loadImageUrls(CatalogueResponse catalogueResponse)
	{
		String nonFormatedUrl = catalogueResponse.getAlbumUrl();
		List<Song> songs = catalogueResponse.getSongs();
		for(Song s: songs)
		{
			// Each %d in the template is replaced with the song id as plain text; for example, a
			// template ending in /%d.png with id 42 gives /42.png.
			String url = nonFormatedUrl.replace("%d", s.getSongId());
			s.setImageUrl(url);
		}
		System.out.println("");
		return catalogueResponse;
	}
	
	// Take the json string and transform it into
	// a CatalogueResponse object
	private CatalogueResponse convertJsonToCatalogue(String catalogueJson)
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(CatalogueResponse.class, new CatalogueResponseDeserializer());
		Gson gson = gsonBuilder.create();
		return gson.fromJson(catalogueJson, CatalogueResponse.class);
	}
		
	// Execute the http request in a separate thread
	public void getCatalogue(boolean update)
	{
		
		new HttpCatalogueGetTask(update).execute(getCatalogue);
	}
	
	public void addSongs(List<String> list)
	{
		// Ids are inserted verbatim without quotes, so the list 12, 7 gives the body [12,7], and
		// an empty list gives [].
		String content = "[";
		for(int i = 0;i<list.size();i++)
		{
			content = content + list.get(i);
			if(i != list.size()-1)
			{
				content = content + ",";
			}
		}
		content = content + "]";
		new HttpCatalogueAddSongs(content).execute(addPlaylist);
	}
	
	class HttpCatalogueGetTask extends AsyncTask<String, Void, CatalogueResponse> 
	{
	    private Exception exception;
	    private boolean requiresRefresh;

        public HttpCatalogueGetTask(boolean requiresRefresh){
            this.requiresRefresh = requiresRefresh;
        }

	    protected CatalogueResponse doInBackground(String... urls) 
	    {
	    	CatalogueResponse response = null;
	    	try 
            {
	    		
	        	String jsonResponse = httpClient.httpGet(httpClient.getUrl(ip, port, urls[0]));
	        	
	        	// Only a non-empty body is parsed, so a failed GET, which HttpClient reports as
	        	// null, leaves response null.
	        	if(jsonResponse != null && !jsonResponse.isEmpty())
	        	{
	        		response = convertJsonToCatalogue(jsonResponse);
	        		loadImageUrls(response);
	        	}
	        	
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
	    	return response;
	    }
	
	     
	    protected void onPostExecute(CatalogueResponse catalogue) 
	    {
	        // Passes the update flag given to getCatalogue through unchanged, together with the
	        // catalogue.
	        catalogueCallback.setCatalogueCallback(catalogue, requiresRefresh);
	    }
	 }
	
	class HttpCatalogueAddSongs extends AsyncTask<String, Void, Boolean> 
	{
	    private Exception exception;
	    private String content;
	    private int successCode;
	    
	    public HttpCatalogueAddSongs(String content) 
		{
			this.content = content;
		}

	    protected Boolean doInBackground(String... urls) 
	    {
	    	boolean success = false;
	    	try 
            {
	        	boolean response = httpClient.httpPost(httpClient.getUrl(ip, port, urls[0]), content);
	        	// The code is picked from the path so the success callback can tell which
	        	// operation finished; any path other than addPlaylist maps to unknown. If httpPost
	        	// throws, successCode keeps its default 0, the same value as unknown.
	        	if(urls[0].equals(addPlaylist))
				{
					successCode = HttpOperationCode.addPlaylist;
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
	     
	    /**
	     * Simply notify the callbacks 
	     * once the song has been added
	     * to the playlist
	     */
	    protected void onPostExecute(Boolean success) 
	    {
	        addSongsCallback.callSuccessCallback(success, successCode);
	    }    
	}
	
	
}
