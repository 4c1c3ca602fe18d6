package com.draratro.singstar;

import android.widget.Toast;

/**
 * A toast that stays on screen until stopToast is called.
 */
public class PermanentToast {

	private final Toast toast;

	public PermanentToast(Toast toast) {
		this.toast = toast;
	}

	public void stopToast() {
		toast.cancel();
	}
}
