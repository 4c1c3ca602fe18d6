/*
 * Receives a network latency value as a long.
 */
package com.draratro.singstar.network;

public interface NetworkLatencyCallback
{
	public void setNetworkLatency(long latency);
}
