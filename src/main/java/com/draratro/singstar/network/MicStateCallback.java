package com.draratro.singstar.network;

public interface MicStateCallback
{
	/**
	 * Reports the volume for the microphone at micIndex.
	 */
	public void setMicState(int micIndex, int volume);
}
