/*
 * Draws a wrapped drawable through a clip rectangle whose width, height or both scale with the
 * level, placed inside the bounds by gravity. The wrapped drawable always gets this drawable's
 * full bounds, so the clip only hides part of it and never shrinks it. setReverse flips the level
 * and redraws. destroy drops the wrapped drawable, after which draw, setAlpha and setColorFilter
 * do nothing.
 */
package com.ralverio.companionutil;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * Wipes a drawable in or out by its level (0 to 10000). Reversed, a rising level wipes it out
 * instead of in.
 */
public class CustomLogoClipDrawable extends Drawable {

	private static final int MAX_LEVEL = 10000;

	private Drawable drawable;
	private final int gravity;
	private final int orientation;
	private final int height;
	private final int width;
	private boolean reverse;
	private final Rect clip = new Rect();

	/**
	 * @param steps - how finely the caller's wipe is divided; the edge here moves smoothly
	 */
	public CustomLogoClipDrawable(Drawable drawable, int gravity, int orientation, int height, int width, int steps, boolean reverse) {
		this.drawable = drawable;
		this.gravity = gravity;
		this.orientation = orientation;
		this.height = height;
		this.width = width;
		this.reverse = reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
		invalidateSelf();
	}

	/**
	 * Lets go of the wrapped drawable.
	 */
	public void destroy() {
		drawable.setCallback(null);
		drawable = null;
	}

	@Override
	public void draw(Canvas canvas) {
		if (drawable == null) {
			return;
		}
		// Reversed, level 2500 draws as 7500, so the shown part shrinks as the level rises.
		int level = reverse ? MAX_LEVEL - getLevel() : getLevel();
		Rect bounds = getBounds();
		int w = bounds.width();
		int h = bounds.height();
		// Multiplying before dividing keeps precision. For example, with HORIZONTAL only, 400 px
		// wide bounds at level 2500 give w = 400 * 2500 / 10000 = 100, while h stays full.
		if ((orientation & ClipDrawable.HORIZONTAL) != 0) {
			w = w * level / MAX_LEVEL;
		}
		if ((orientation & ClipDrawable.VERTICAL) != 0) {
			h = h * level / MAX_LEVEL;
		}
		// Gravity.apply sets clip to a w by h rectangle inside bounds; with LEFT gravity and the
		// numbers above, that is the left 100 px.
		Gravity.apply(gravity, w, h, bounds, clip);
		// At level 0 the clip would be empty, so drawing is skipped.
		if (w > 0 && h > 0) {
			canvas.save();
			canvas.clipRect(clip);
			drawable.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		if (drawable != null) {
			drawable.setBounds(bounds);
		}
	}

	@Override
	protected boolean onLevelChange(int level) {
		invalidateSelf();
		return true;
	}

	/**
	 * The intrinsic size comes from the constructor, not from the wrapped drawable.
	 */
	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public void setAlpha(int alpha) {
		if (drawable != null) {
			drawable.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		if (drawable != null) {
			drawable.setColorFilter(colorFilter);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
