package com.draratro.singstar.network;

/**
 * These methods run on BroadcastDiscovery's worker threads, so implementations must hand UI work
 * to the main thread.
 */
public interface BroadcastDiscoveryCallback {
	
	/**
	 * Called by discovery thread when a new server is added
	 * the server object will be filled completely
	 * @param serverDataObject
	 */
	void addServer(DiscoveryServerData serverDataObject);
	
	/**
	 * Called by discovery thread if a server has changed its settings
	 * @param serverDataObject
	 */
	void changeServer(DiscoveryServerData serverDataObject);
	
	/**
	 * Called by discovery thread if a server has gone offline/unreachable
	 * @param serverDataObject
	 */
	void deleteServer(DiscoveryServerData serverDataObject);
}
