/*
 * Callback asked to refresh the catalogue, returning a boolean to its caller.
 */
package com.draratro.singstar.playlist;

public interface CatalogueRefreshCallback {
	boolean catalogueRefresh();
}
