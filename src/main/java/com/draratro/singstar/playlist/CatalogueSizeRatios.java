package com.draratro.singstar.playlist;

/**
 * Class for storing information about how to best size screen elements
 */
public class CatalogueSizeRatios {
    // Constants used to size the various elements in the Catalogue Activity
    public final static float titlebarRatio = 0.0623f;
    /**
     * Each value is a ratio to be multiplied by a screen dimension, not a pixel size; for example,
     * 0.0892 times 1280 pixels gives about 114 pixels.
     */
    public final static float playlistText = 0.1875f;
    public final static float lengthOfAddButton = 0.1722f;
    public final static float widthOfAlphabetLayout = 0.0829f;
    public final static float rowHeightRatio = 0.0892f;
    public final static float rowLetterHeightRatio = 0.0538f;
    public final static float bufferFromRightToSelectButton = 0.0344f;
    public final static float sizeOfPositiveButton = 0.052950002f;
    public final static float paddingFromSide = 0.0361f;
    public final static float sideIndexTopAndBottomBuffer = 0.0274f;
}
