/*
 * Forwards each delete key press to one listener shared by all instances, then lets EditText
 * handle the key as usual.
 */
package com.draratro.singstar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that reports the delete key to a static listener.
 */
public class DeleteEditText extends EditText {

	/**
	 * Static, so setting it replaces the listener for every instance at once; null stops the
	 * reports.
	 */
	private static DeleteButtonPressed deleteButtonPressed;

	public DeleteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setDeleteButtonPressed(DeleteButtonPressed callback) {
		deleteButtonPressed = callback;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The listener runs before super, and the key is never consumed here.
		if (deleteButtonPressed != null && keyCode == KeyEvent.KEYCODE_DEL) {
			deleteButtonPressed.deleteButtonPressed();
		}
		return super.onKeyDown(keyCode, event);
	}
}
