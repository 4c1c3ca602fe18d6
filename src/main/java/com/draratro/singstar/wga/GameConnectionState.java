package com.draratro.singstar.wga;

/**
 * The connection states and error codes that the analytics events report.
 */
public class GameConnectionState {

	public enum GameState {
		stateClosed, stateInitiated, stateOpened, stateChallenged, stateCodeSubmitted, stateCodeRejected, stateEstablished
	}

	public enum GameErrorCode {
		connectionDropped, connectionLost
	}

	public enum UnderlyingErrorType {
		generalSocketError
	}
}
