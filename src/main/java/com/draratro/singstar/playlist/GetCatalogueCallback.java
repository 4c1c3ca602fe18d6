package com.draratro.singstar.playlist;

/**
 * Interface for making a HTTP call to get the catalogue
 */
public interface GetCatalogueCallback {
    /**
     * Declared void, so the catalogue must be delivered through some other callback.
     */
    public void getCatalogue();
}
