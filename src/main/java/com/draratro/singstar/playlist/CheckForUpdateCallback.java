package com.draratro.singstar.playlist;

/**
 * Interface for deciding whether the local cached catalogue needs to be updated
 */
public interface CheckForUpdateCallback {
    // Returns true if a new catalogue needs to be retrieved
    public boolean checkForUpdate();

    // Sets the local cached CatalogueResponse
    public void setCatalogueResponse(CatalogueResponse catalogueResponse);

    // Returns the cached local CatalogueResponse
    public CatalogueResponse getCatalogueResponse();
}
