/*
 * Draws a slanted band in a color resource, sized from a width and height given once. The path is
 * built in the constructor, and each draw fills it.
 */
package com.draratro.singstar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Animation between onboarding transition activities.
 *
 */
public class TransitionScreenDrawable  extends Drawable {

	private int screenHeight;
	private int screenWidth;
	private Context context;
	private Paint paint;
	private Path path;
	private int colorId;

	public TransitionScreenDrawable(Context context, int w, int h, int colorId) {
		this.context = context;
		screenWidth  = w;
		screenHeight = h;
		this.colorId = colorId; 

		// Parallelogram wider than the screen: its top spans 0 to 1.5w and its bottom spans -w to
		// w/2. With w = 1000 and h = 2000 the corners are (1500,0), (500,2000) and (-1000,2000).
		path = new Path();
		path.moveTo(0, 0);
		path.lineTo(screenWidth / 2 + screenWidth, 0);
		path.lineTo(screenWidth / 2, screenHeight);
		path.lineTo(-screenWidth, screenHeight);
		path.lineTo(0, 0);

		paint = new Paint();
	}

	@Override
	public void draw(Canvas canvas) {		
		paint.setColor(context.getResources().getColor(colorId));
		paint.setStrokeWidth(3);
		canvas.drawPath(path, paint);		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}	
}
