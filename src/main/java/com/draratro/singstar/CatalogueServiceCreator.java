package com.draratro.singstar;

import com.draratro.singstar.playlist.CatalogueRefreshCallback;
import com.draratro.singstar.playlist.CatalogueResponse;
import com.draratro.singstar.playlist.CatalogueService;
import com.draratro.singstar.playlist.CheckForUpdateCallback;
import com.draratro.singstar.playlist.http.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class CatalogueServiceCreator implements CatalogueRefreshCallback, CheckForUpdateCallback {

	/**
	 * Creates catalogue services for the game's address and keeps the shared catalogue response.
	 * checkForUpdate() stays true until a response has been stored, and again after a refresh or reset.
	 */
	private Integer counter;
	private Map<Integer, CatalogueService> services;
	private CatalogueResponse catalogueResponse;
	/**
	 * Fixed port; only the address differs between creators.
	 */
	private int port = 10422;
	private String ipAddress;
	private boolean checkForUpdate;
	
	
	public CatalogueServiceCreator(String ipAddress){
		services = new HashMap<Integer, CatalogueService>();
		this.ipAddress = ipAddress;
		checkForUpdate = true;
		counter = 0;
	}
	
	
	/**
	 * Each call makes a new service keyed 0, 1, 2, and so on. All of them share this object as
	 * callback, so one stored response serves them all.
	 */
	public CatalogueService getCatalogueService(){
		CatalogueService service = new CatalogueService(ipAddress, port, new HttpClient(), this);
		services.put(counter, service);
		counter++;
		return service;
	}

	@Override
	public void setCatalogueResponse(CatalogueResponse response) {
		// A null response is ignored, keeping the previous response and flag.
		if(response != null){
			catalogueResponse = response;
			checkForUpdate = false;
		}
	}
	
	public void resetCatalogue(){
		catalogueResponse = null;
		checkForUpdate = true;
	}
	
	/**
	 * Removes the service, whatever key it was stored under.
	 */
	public void removeCatalogueService(CatalogueService service){
		services.values().remove(service);
	}

	@Override
	public boolean catalogueRefresh() {
		checkForUpdate = true;
		for (Map.Entry<Integer,CatalogueService> entry: services.entrySet()){
			entry.getValue().getCatalogue();
		}
		return true;
	}


	@Override
	public boolean checkForUpdate() {
		return checkForUpdate;
	}

	@Override
	public CatalogueResponse getCatalogueResponse() {
		return catalogueResponse;
	}

}
