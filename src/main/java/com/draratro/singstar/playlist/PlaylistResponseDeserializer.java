/*
 * Gson deserializer that builds a PlaylistResponse from a JSON object holding a versionId string
 * and an array of entries; each entry becomes a PlaylistItem from its entryId, songId and state
 * strings, and the items are kept in array order.
 */
package com.draratro.singstar.playlist;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class PlaylistResponseDeserializer implements JsonDeserializer<PlaylistResponse>
{
	
	@Override
	public PlaylistResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException 
	{
		PlaylistResponse response = new PlaylistResponse();
		JsonObject jsonObject = json.getAsJsonObject();
		response.setVersionId(jsonObject.get("versionId").getAsString());
		JsonArray array =  jsonObject.getAsJsonArray("array");
		Iterator<?> setIterator = array.iterator();
		ArrayList<PlaylistItem> playlistItems = new ArrayList<PlaylistItem>();
		while(setIterator.hasNext())
		{
			// Each array element must be a JSON object, or this cast throws ClassCastException; a
			// missing key makes get return null, so the getAsString call after it throws
			// NullPointerException.
			JsonObject object = (JsonObject) setIterator.next();
			String entryId = object.get("entryId").getAsString();
			String songId = object.get("songId").getAsString();
			String state = object.get("state").getAsString();
			PlaylistItem pItem = new PlaylistItem();
			pItem.setEntryId(entryId);
			pItem.setSongId(songId);
			pItem.setPlayedState(state);
			playlistItems.add(pItem);
		}
		response.setPlaylistItems(playlistItems);
		return response;
	}
	
	
	
}
