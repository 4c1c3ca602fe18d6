/*
 * A Gson deserializer that turns a catalogue JSON object into a CatalogueResponse. It copies
 * albumUrl as a string and walks the "songs" object, whose keys are song ids and whose values each
 * carry an artist and a title. It builds one Song per entry into a list set on the response.
 */
package com.draratro.singstar.playlist;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CatalogueResponseDeserializer implements JsonDeserializer<CatalogueResponse>
{

    @Override
    public CatalogueResponse deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException
    {
        CatalogueResponse resp = new CatalogueResponse();
        JsonObject jsonObject = json.getAsJsonObject();
        // JsonObject.get returns null for a missing key, so a response without albumUrl fails here
        // with a NullPointerException.
        resp.setAlbumUrl(jsonObject.get("albumUrl").getAsString());

        JsonObject songs = jsonObject.getAsJsonObject("songs");
        Set<Map.Entry<String, JsonElement>> songsSet = songs.entrySet();
        Iterator<Map.Entry<String, JsonElement>> setIterator = songsSet.iterator();

        ArrayList<Song> songsList = new ArrayList<Song>();

        // Songs are added in the order Gson keeps for the object's entries, which is their order
        // in the JSON text.
        while (setIterator.hasNext())
        {
            Map.Entry<String, JsonElement> songItem = setIterator.next();
            String id = songItem.getKey();
            // An entry that lacks artist or title throws the same way as a missing albumUrl.
            String artist = songItem.getValue().getAsJsonObject().get("artist").getAsString();
            String title = songItem.getValue().getAsJsonObject().get("title").getAsString();
            Song song = new Song(id, artist, title);
            songsList.add(song);
        }

        resp.setSongs(songsList);

        return resp;
    }
}
