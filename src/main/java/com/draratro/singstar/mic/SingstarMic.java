package com.draratro.singstar.mic;

public class SingstarMic {

	public MicColour colour;
	
	//used for getting the colour to modulate with as a hex string
	public String getColour(){
		// Only RED gets the first string. BLUE, GREY and a null colour all get the second.
		return colour == MicColour.RED ? "#ff281d" : "#0695f8";
	}
	
	public enum MicColour{
		RED,
		BLUE,
		GREY;
	}
}
