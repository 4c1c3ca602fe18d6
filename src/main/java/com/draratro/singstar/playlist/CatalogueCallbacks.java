/*
 * Callback receiving a parsed catalogue response and a flag telling whether loading succeeded.
 */
package com.draratro.singstar.playlist;

public interface CatalogueCallbacks {
	void setCatalogueCallback(CatalogueResponse catalogueResponse, boolean success);
}
