/*
 * Mutable static floats, all below 1, named for screen elements such as the continue button, logo
 * and hazard sign.
 */
package com.draratro.singstar;

public class MicDimensions {
	public static float connectionLostMessageHeight = 0.325f;
	public static float continueButtonHeight = 0.0887f;
	
	public static float singstarLogoWidth = 0.11f;
	public static float singstarLogoTail = 0.2507f;
	public static float singstarLogoBuffer = 0.033f;
	public static float hazardSignSize = 0.06f;
}
