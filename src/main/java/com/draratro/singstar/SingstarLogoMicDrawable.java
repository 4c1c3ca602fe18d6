/*
 * Draws a logo outline filled with a color resource and overlays a snapshot of a text view on it.
 * The constructor renders the text view to a bitmap and builds the path once, so draw only paints
 * these stored results. Later changes to the text view do not show.
 */
package com.draratro.singstar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * 
 * A Drawable with the Singstar Logo looking like a microphone.
 * 
 *
 */
public class SingstarLogoMicDrawable extends Drawable {

	Path path;
	Paint paint = new Paint();
	private Context context;
	private TextView singstarText;
	private Bitmap bitmap;
	private int colorId;
	private double screenHeight;
	private double screenWidth;
	public int bottomOfLogo;

	public SingstarLogoMicDrawable(Context context, int w, int h, TextView singstarText, int colorId) {
		this.colorId	  = colorId;
		this.singstarText = singstarText;

		singstarText.setDrawingCacheEnabled(true);
		singstarText.buildDrawingCache();
		singstarText.refreshDrawableState();
		
		bitmap = Bitmap.createBitmap(loadBitmapFromView(singstarText));

		screenWidth  = w;
		screenHeight = h;
		this.context = context;
		// x is the square's side cut to whole pixels and scales the tail.
		int x = (int)(MicDimensions.singstarLogoWidth * h);
		
		// Outline: a square of side s = singstarLogoWidth * h, then back along its bottom to tail
		// * x and down-left to (0, s + tail * x). With s = 300 and tail 0.5 the corners run
		// (300,300), (150,300), (0,450).
		path = new Path();
		path.moveTo(0, 0);
		path.lineTo(MicDimensions.singstarLogoWidth * h, 0);
		path.lineTo(MicDimensions.singstarLogoWidth * h, MicDimensions.singstarLogoWidth * h);
		path.lineTo(MicDimensions.singstarLogoTail * x, MicDimensions.singstarLogoWidth * h);
		path.lineTo(0, (MicDimensions.singstarLogoWidth * h) + (MicDimensions.singstarLogoTail * x));
		path.lineTo(0, 0);

	}

	/**
	 * Create a bitmap from the text view
	 * 
	 * @param v the text view with "singstar" on it.
	 * @return
	 */
	public static Bitmap loadBitmapFromView(TextView v) {
	    // Layout params must hold positive pixel sizes, since createBitmap rejects the negative
	    // wrap and match constants.
	    Bitmap b = Bitmap.createBitmap( v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
	    v.draw(c);
	    return b;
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
		paint.setColor(context.getResources().getColor(colorId));
		paint.setStrokeWidth(3);
		
		canvas.drawPath(path, paint);
		// The text starts a quarter of s from the top, so s = 300 gives y = 75.
		canvas.drawBitmap(bitmap, 0, (int)((MicDimensions.singstarLogoWidth * screenHeight) / 4), paint); 
	}

}
