package com.draratro.singstar.codeentry;

/**
 * Screen dimension ratios used by the code entry screens.
 */
public class CodeEntryDimensions {
	
	
	/**
	 * Fraction of screen height. CustomKeyboard multiplies it by the height in pixels; for
	 * example, 1920 px gives 690 px.
	 */
	public static float keyboardHeight = 0.3595f;
	public static float deleteWidth = 0.22f;
	public static float deleteHeight = 0.279f;
	public static float sizeOfNameLayout = 0.169f ;
	public static float sizeOfUserName = 0.0379f;
	public static float sizeOfConnectedTo = 0.0249f;
	public static float sizeOfNowEnterCode = 0.0942f;
	public static float incorrectMessageBox = 0.0526f;
	
	//Total size of the message area
	public static float totalSizeOfMessageArea =  0.1117f;
	
	

}
