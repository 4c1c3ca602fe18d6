package com.draratro.singstar.playlist;

/**
 * The image loader's in-memory cache. Images are kept in the file cache only, so it holds nothing.
 */
public class MemoryCache {
}
