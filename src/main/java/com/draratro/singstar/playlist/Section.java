/*
 * A row type holding one fixed text string, set at construction.
 */
package com.draratro.singstar.playlist;

public class Section extends AlphabetListAdapter.Row 
{
    public final String text;
    public Section(String text) { this.text = text; }
}
