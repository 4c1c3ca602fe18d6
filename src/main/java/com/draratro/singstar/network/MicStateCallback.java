package com.draratro.singstar.network;

public interface MicStateCallback
{
	/**
	 * Reports how many microphone slots are free and how many there are in total.
	 */
	public void setMicState(int totalFreeSlots, int totalAvailableSlots);
}
