package com.draratro.singstar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * A layout that reports the back key, before the keyboard takes it, to a static listener.
 */
public class KeyboardLayout extends RelativeLayout {

	private static BackButtonPressCallback backButtonPressed;

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setBackButtonPressed(BackButtonPressCallback callback) {
		backButtonPressed = callback;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (backButtonPressed != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			backButtonPressed.backButtonPressed();
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
