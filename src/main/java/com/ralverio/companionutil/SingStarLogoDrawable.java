/*
 * Drawable that fills the logo outline at its own origin, then paints a snapshot of a given view
 * over it. The constructor renders the view into a bitmap at its current size. The view must
 * already be laid out, because a bitmap cannot be created with zero width or height. The outline
 * matches DrawSingstarLogo's, but its tail uses the logoWidth passed in. bottomOfLogo is given in
 * screen coordinates, including the task bar offsets.
 */
package com.ralverio.companionutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * This drawable draws the "SingStar" logo. All size parameters are scaled versions of the height parameter
 * 
 */

public class SingStarLogoDrawable extends Drawable {

	private double screenWidth;
	private double screenHeight;

	private int logoWidth;

	Path path;
	/**
	 * Passed straight to Paint.setColor, so it must be an ARGB colour value, not a resource id.
	 */
	private int colorId;
	public int bottomOfLogo;

	private View singstarText;
	Paint paint = new Paint();

	private Bitmap bitmap;

	public SingStarLogoDrawable(int screenWidth, int screenHeight, int logoWidth, View singstarText, int colorId) {
		this.colorId = colorId;
		// The snapshot is taken once here, so later changes to the view do not show in this
		// drawable.
		bitmap = Bitmap.createBitmap(singstarText.getWidth(), singstarText.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		singstarText.draw(canvas);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.logoWidth = logoWidth;

		
		path = new Path();

		// Measured from the screen top, while the path itself starts at 0,0.
		bottomOfLogo = (int) ((DiscoveryDimensions.taskBarRatio + DiscoveryDimensions.taskBarToStartOfSingstarLogo) * screenHeight
				+ DiscoveryDimensions.widthOfSingstarLogo * screenHeight
				+ DiscoveryDimensions.heightOfTail * logoWidth);

		// Build the logo outline
		path.moveTo(0, 0);
		path.lineTo(DiscoveryDimensions.widthOfSingstarLogo * screenHeight, 0);
		path.lineTo(DiscoveryDimensions.widthOfSingstarLogo * screenHeight,
				DiscoveryDimensions.widthOfSingstarLogo * screenHeight);
		// The tail starts at heightOfTail × logoWidth along the bottom edge; if logoWidth equals
		// widthOfSingstarLogo × screenHeight, the shape matches DrawSingstarLogo.
		path.lineTo(
				(float) (DiscoveryDimensions.heightOfTail * logoWidth),
				DiscoveryDimensions.widthOfSingstarLogo * screenHeight);
		path.lineTo(
				0,
				DiscoveryDimensions.widthOfSingstarLogo * screenHeight + DiscoveryDimensions.heightOfTail * logoWidth);
		path.lineTo(0, 0);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public void draw(Canvas canvas) {
		paint.setColor(colorId);
		paint.setStrokeWidth(3.0f);
		canvas.drawPath(path, paint);
		// The snapshot is drawn after the outline, so it sits on top of the filled shape at the
		// same origin.
		canvas.drawBitmap(bitmap, 0, 0, paint);
	}

}
