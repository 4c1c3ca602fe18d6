package com.draratro.singstar.network;

import com.draratro.singstar.wga.AnalyticsPacketGenerator;
import com.draratro.singstar.wga.GameConnectionState;

/**
 * Tracks the current and previous connection state for analytics. A transition takes effect only
 * from its listed source states; otherwise the call is ignored and previousState is kept.
 */
public class ConnectionStateMachine {
	
	private String TAG = "ConnectionStateMachine";
	
	GameConnectionState.GameState previousState = GameConnectionState.GameState.stateClosed;
	GameConnectionState.GameState state = GameConnectionState.GameState.stateClosed;
	
	AnalyticsPacketGenerator packetGenerator;
	
	String gameSession;
	
	public ConnectionStateMachine(AnalyticsPacketGenerator packetGenerator) {
		this.packetGenerator = packetGenerator;
		gameSession = null;
	}
	
	/**
	 * Sets the game state to closed
	 */
	public void gameStateClosed(){
		
		// Closing is allowed from any state. Closing an already closed machine sets previousState
		// to closed as well.
		previousState = state;
		state = GameConnectionState.GameState.stateClosed;
	}

	/**
	 * Sets the game state to initiated
	 */
	public void gameStateInitiated(){
		if(state == GameConnectionState.GameState.stateClosed){
			previousState = state;
			state = GameConnectionState.GameState.stateInitiated;
		}
	}
	
	/**
	 * Sets the game state to opened
	 */
	public void gameStateOpened(){
		if(state == GameConnectionState.GameState.stateInitiated){
			previousState = state;
			state = GameConnectionState.GameState.stateOpened;
		}
	}

	/**
	 * Sets the game state to challenged
	 */
	public void gameStateChallenged(){
		if(state == GameConnectionState.GameState.stateOpened){
			previousState = state;
			state = GameConnectionState.GameState.stateChallenged;
		}
	}

	/**
	 * Sets the game state to established
	 */
	public void gameStateEstablished(){
		// Established is reachable straight from initiated or opened, skipping the code challenge,
		// or after a code has been submitted.
		if(state == GameConnectionState.GameState.stateInitiated || state == GameConnectionState.GameState.stateOpened || state == GameConnectionState.GameState.stateCodeSubmitted){
			previousState = state;
			state = GameConnectionState.GameState.stateEstablished;
		}
	}

	/**
	 * Sets the game state to code submitted
	 */
	public void gameStateCodeSubmitted(){
		// Submitting is also allowed after a rejection, so a code can be retried.
		if(state == GameConnectionState.GameState.stateChallenged || state == GameConnectionState.GameState.stateCodeRejected){
			previousState = state;
			state = GameConnectionState.GameState.stateCodeSubmitted;
		}
	}

	/**
	 * Sets the game state to code rejected
	 */
	public void gameStateCodeRejected(){
		// Rejection is also reachable from submitted, which lets a rejected code loop back to
		// submission.
		if(state == GameConnectionState.GameState.stateChallenged || state == GameConnectionState.GameState.stateCodeSubmitted){
			previousState = state;
			state = GameConnectionState.GameState.stateCodeRejected;
		}
	}
	
	/**
	 * Analytics: Log Failed Disconnection Error
	 * @param gameErrorCode Error Code to be send in failed disconnection event.
	 */
	public void sendDisconnectionError(GameConnectionState.GameErrorCode gameErrorCode, GameConnectionState.UnderlyingErrorType uErrorType)
	{
		// Sends both the current and the previous state along with the error codes.
		packetGenerator.generateNetworkErrorMessage(state, previousState, gameErrorCode, uErrorType);
	}
	
}
