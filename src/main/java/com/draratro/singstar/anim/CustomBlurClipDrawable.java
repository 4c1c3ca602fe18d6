package com.draratro.singstar.anim;

import android.graphics.drawable.Drawable;

import com.ralverio.companionutil.CustomLogoClipDrawable;

/**
 * Reveals the blurred screen by its level. Its size is the screen's without the status bar.
 */
public class CustomBlurClipDrawable extends CustomLogoClipDrawable {

	public CustomBlurClipDrawable(Drawable drawable, int gravity, int orientation, int height, int width, int statusBarHeight) {
		super(drawable, gravity, orientation, height - statusBarHeight, width, 1, false);
	}
}
