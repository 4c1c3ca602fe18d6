/*
 * A checked exception that carries only a message, used to report network failures.
 */
package com.draratro.singstar.network;

public class NetworkException extends Exception

{

	private static final long serialVersionUID = -6301307693740170304L;



	/**
	 * 
	 * @param message
	 */
	public NetworkException(String message)

	{

		super(message);

	}



}
