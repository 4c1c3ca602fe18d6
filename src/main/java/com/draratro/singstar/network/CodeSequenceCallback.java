/*
 * Declares two callbacks: one receives an int error code, and one returns a boolean from
 * initiating a code sequence.
 */
package com.draratro.singstar.network;

public interface CodeSequenceCallback
{
	void errorConnecting(int errorCode);
	boolean initiateCodeSequence();
}
