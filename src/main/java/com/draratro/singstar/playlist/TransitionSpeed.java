/*
 * Three shared integer transition speed constants, with no units given.
 */
package com.draratro.singstar.playlist;

public class TransitionSpeed 
{
	public static final int fastTransition = 200;
	public static final int slowTransition = 400;
	public static final int immediateTransition = 1;
}
