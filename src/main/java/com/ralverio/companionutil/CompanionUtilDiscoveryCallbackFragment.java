/*
 * Connects the session to a chosen server address. startNetworking logs the IP and sets up the
 * network system with it and the values 12000 and 12050. It then registers this fragment for
 * game-sequence and error callbacks, starts the receive thread, unpauses receiving and starts the
 * network service.
 */
package com.ralverio.companionutil;

import com.google.analytics.tracking.android.MapBuilder;
import com.draratro.singstar.Logger;
import com.draratro.singstar.network.NetworkException;

/**
 * callback class (fragment), connects to a selected server
 *
 */
public class CompanionUtilDiscoveryCallbackFragment extends AbstractDiscoverFragment {

	public void setDiscoveryResults(int code) {

	}

	public void startNetworking(String ip) {
				
		Logger.Info("IPADDRESS", ip);
		session.setNetworkSystem(null, ip, 12000, 12050);
		
		try {

			easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectionInitiated ", null, null).build());
			session.setGameSequenceCallbacks(this, this);
			session.setErrorCallback(this);
			session.startReceiveThread();		
			session.pauseNetworkReceive(false);
			session.startNetworkService();

		}

		catch (NetworkException e) {

			// A NetworkException from any step in the try ends the sequence there and is reported
			// as a generic error.
			errorOccured("Error", null, null);
		}
		
	}
}
