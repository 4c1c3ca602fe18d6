package com.draratro.singstar.playlist;

import com.draratro.singstar.playlist.http.CatalogueListHttpClient;
import com.draratro.singstar.playlist.http.HttpClient;

import java.util.List;

// Class for managing the communication with the Singstar device
public class CatalogueService implements CatalogueCallbacks, CatalogueRefreshCallback, CallSuccessCallback {


    private String ipAddress;
    private int port;
    private CheckForUpdateCallback checkForUpdate;
    private CatalogueCallbacks callbacks;
    private CatalogueRefreshCallback catalogueRefreshCallback;
    private CatalogueListHttpClient catalogueHttpClient;
    private HttpClient httpClient;
    private CatalogueResponse cachedCatalogueResponse = null;
    private String serviceId;
    private CallSuccessCallback callSuccessCallback;

    // Constructor
    public CatalogueService(String ipAddress, int port, HttpClient httpClient, CheckForUpdateCallback checkForUpdate) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.httpClient = httpClient;
        this.checkForUpdate = checkForUpdate;
    }

    // Gets the Ip address as a string
    public String getIpAddress() {
        return ipAddress;
    }

    // Gets the Port as an int
    public int getPort() {
        return port;
    }

    /**
     * Setter methods for setting the callbacks
     */
    public void setCallbacks(CatalogueCallbacks catalogueCallback, CatalogueRefreshCallback catalogueRefreshCallback, CallSuccessCallback callSuccessCallback) {
        callbacks = catalogueCallback;
        this.catalogueRefreshCallback = catalogueRefreshCallback;
        // The HTTP client is created only here, so setCallbacks must run before getCatalogue or
        // addSongsToPlaylist. This service is passed in as the client's callback, so responses
        // come back through setCatalogueCallback below.
        catalogueHttpClient = new CatalogueListHttpClient(ipAddress, port, this, httpClient, callSuccessCallback);
        this.callSuccessCallback = callSuccessCallback;
    }

    /**
     * Sets the ServiceId
     */
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Returns the ServiceId
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * Retrieves a new catalogue if an update is needed, otherwise passes on the cached catalogue.
     */
    public void getCatalogue() {
        // True means a fresh download. Otherwise the cached response goes straight to the GUI,
        // also with refreshPlaylist true, and the cache is not rewritten.
        if (checkForUpdate.checkForUpdate()) {
            catalogueHttpClient.getCatalogue(true);
        }
        // If the catalogue is still up to date.
        else {
            callbacks.setCatalogueCallback(checkForUpdate.getCatalogueResponse(), true);
        }
    }

    /**
     * Adds the selected songs that the user selected as a playlist to the service
     */
    public void addSongsToPlaylist(List<String> songIds) {
        // If setCallbacks was given a null success callback, the songs are dropped without any
        // request or error.
        if (callSuccessCallback != null) {
            catalogueHttpClient.addSongs(songIds);
        }
    }

    /**
     * Interface method for setting the CatalogueResponse data - Firstly it will be sent to the GUI to be set,
     * then will be sent to the CheckForUpdateCallback
     */
    @Override
    public void setCatalogueCallback(CatalogueResponse catalogue, boolean refreshPlaylist) {
        // The GUI gets the catalogue before it is cached. If either callback is null, the response
        // is dropped and the cache keeps its old value.
        if (callbacks != null && checkForUpdate != null) {
            callbacks.setCatalogueCallback(catalogue, refreshPlaylist);
            checkForUpdate.setCatalogueResponse(catalogue);
        }
    }

    /**
     * Interface method for determining catalogue refresh
     */
    @Override
    public boolean catalogueRefresh() {
        // Throws NullPointerException if setCallbacks has not run yet.
        return catalogueRefreshCallback.catalogueRefresh();
    }

    /**
     * Interface method for checking for success
     */
    @Override
    public void callSuccessCallback(boolean success, int code) {
        callSuccessCallback.callSuccessCallback(success, code);
    }
}
