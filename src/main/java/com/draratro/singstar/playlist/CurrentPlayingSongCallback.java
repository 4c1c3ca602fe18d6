package com.draratro.singstar.playlist;

/**
 * In the playlist screen, this class is used for implementing a callback when icons need to be
 * changed to reflect playing a song or not.
 */

public interface CurrentPlayingSongCallback {

    // Sets the currently playing song for starting
    public void setCurrentPlayingSong(int catalogueItemId);

    // Sets the currently playing song for stopping
    public void setSongHasStopped(int catalogueItemId);
}
