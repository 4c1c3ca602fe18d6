package com.draratro.singstar.network;

/*
*
* SIMPLE CALLBACK TO INFORM A USER OF THE GAME-MASTER
* AFTER EVERYTHING IS SUCCESSFULLY INITIALISED (AND NOT RIGHT AFTER CONNECTING)
*
*/
public interface NetworkConnectedCallback {

	/**
	 * Implementations may rely on initialisation being complete when this runs.
	 */
	public void networkConnected();
	
}
