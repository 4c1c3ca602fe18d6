package com.draratro.singstar.playlist;

// Casts the Song object as a Row object
public class Item extends AlphabetListAdapter.Row  {
    public Song song;
    /**
     * The Song is stored by reference.
     */
    public Item(Song song) {
        this.song = song;
    }
}
