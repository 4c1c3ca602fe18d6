package com.draratro.singstar.anim;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Will start the soft keyboard to show after an animation is completed.
 *
 */
public class CodeEntryEndAnimationAction implements EndAnimationAction {

	private EditText pinEntry1;
	private Activity activity;

	/**
	 * Constructor
	 * 
	 * @param activity 
	 * @param pinEntry1
	 */
	public CodeEntryEndAnimationAction(Activity activity, EditText pinEntry1) {
		this.pinEntry1 = pinEntry1;
		this.activity = activity;
	}

	@Override
	public void endAnimationAction() {
		// Runs after the animation, when the entry field is on screen.
		InputMethodManager keyboard = (InputMethodManager)
				activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The field takes focus first, as the keyboard is shown only for the focused view. Flag 0
		// requests the keyboard without SHOW_IMPLICIT or SHOW_FORCED.
		pinEntry1.requestFocus();
		keyboard.showSoftInput(pinEntry1, 0);
	}
}
