/*
 * Keyboard built from an XML layout that records pixel heights derived from the given screen
 * height.
 */
package com.draratro.singstar.codeentry;

import android.content.Context;
import android.inputmethodservice.Keyboard;

public class CustomKeyboard extends Keyboard {

	private int keyboardHeight;
	private int keyHeight;
	private int height;
	
	    public CustomKeyboard(Context context, int xmlLayoutResId, int screenheight) {
	        super(context, xmlLayoutResId);
	        height = screenheight;
	        keyboardHeight = (int)(height * CodeEntryDimensions.keyboardHeight);
	        // Integer quarter of the keyboard height: a 1000-pixel screen gives (int)(1000 *
	        // 0.3595) = 359, then 359 / 4 = 89.
	        keyHeight = keyboardHeight / 4;
	    }
	   

}
