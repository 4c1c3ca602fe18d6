package com.draratro.singstar.playlist.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Each request builds a new DefaultHttpClient with 2000 ms connect and read timeouts. Nothing is
 * shared between calls.
 */
public class HttpClient 
{
	public String getUrl(String ip, int port, String path)
	{
		return "http://"+ip +":" + port +"/" + path;
	}
	
	/**
	 * Performs a GET request and returns the response body,
	 * or null if the request failed
	 * @param uri
	 * @return
	 */
	public String httpGet(String uri) throws Exception
	{
		try
		{
			HttpGet request = new HttpGet(uri);
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			int timeoutConnection = 2000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 2000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// Retrieve the json string from the response from the server
			if (statusCode == 201 || statusCode == 200)
			{
				HttpEntity responseEntity = response.getEntity();
				return EntityUtils.toString(responseEntity);
			}
		}
		catch (Exception e) 
		{
			// There is a problem with the connection, so simply return
			// null to notify the caller
			return null;
		}
		return null;	
	}
	
	/**
	 * Returns null if the request throws or the body does not decode as an image. The body is
	 * decoded whatever the status.
	 */
	public Bitmap httpGetImage(String url)
	{
				
		Bitmap bm = null;
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established
		// The default value is zero, that means the timeout is not used. 
		int timeoutConnection = 2000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 2000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(url);
		try 
		{
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			// Buffering the entity lets BitmapFactory read the whole body from memory.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return bm;
	}
	
	/**
	 * Joins lines with no separator, so line breaks are lost. Returns null on a read error, and
	 * the stream is always closed.
	 */
	private String readStream(InputStream is) 
	{
		try 
		{
			// joining the lines of the response into one string
		    BufferedReader br = new BufferedReader(new InputStreamReader(is));
		    StringBuilder responseStrBuilder = new StringBuilder();

		    String inputStr;
		    while ((inputStr = br.readLine()) != null)
		        responseStrBuilder.append(inputStr);
		    return responseStrBuilder.toString();
		} 
		catch (Exception e) 
		{

		} 
		finally 
		{
		    try 
		    {
		        is.close();
		    } 
		    catch (IOException ioe) 
		    {

		    }
		}
		return null;
	}
	
	/**
	 * The content is sent exactly as given. Returns true only for 200 or 201, and false for any
	 * other status or error.
	 */
	public boolean httpPost(String uri, String content) throws Exception 
	{
		try
		{
			HttpPost request = new HttpPost(uri);
			request.setEntity(new StringEntity(content));
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = 2000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 2000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 201 || statusCode == 200) 
			{
				return true;
			}
		}
		catch(Exception e)
		{
			// There is a problem with the connection, return false
			return false;
		}
		return false;
	}
	
}
