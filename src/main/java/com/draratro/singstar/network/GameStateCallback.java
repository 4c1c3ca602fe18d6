package com.draratro.singstar.network;

/**
 * Game-flow events: implementations react to the start button and to the start of a song
 * performance.
 */
public interface GameStateCallback {

	/* Controller Start Button Pressed */

	/** 
	 * - Button to start. Trophy achievement impact yes/no.
	 * @param isTrophyEnabled
	 */
	void startStopGame(boolean isTrophyEnabled);

	/**
	 * 
	 * @param serverStarted - starts current song
	 * @param nextTitleAvailable 
	 * @param isCurrentTitleActive 
	 */
	void startPerformance(boolean serverStarted, boolean nextTitleAvailable, boolean isCurrentTitleActive);
}
