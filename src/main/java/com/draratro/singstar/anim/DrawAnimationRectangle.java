/*
 * Fills a rectangle from the origin to the given width and height in a translucent color with
 * blurred edges. It redraws on each onDraw with a fresh paint.
 */
package com.draratro.singstar.anim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A class that draws a Rectangle that is animated.
 *
 */
public class DrawAnimationRectangle extends View {
	private int screenHeight;
	private int screenWidth;
	Paint paint = new Paint();
	private int animationColor;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param w Width
	 * @param h Height
	 * @param color Color
	 */
	public DrawAnimationRectangle(Context context, int w, int h, int color) {
		super(context);
		screenHeight = h;
		screenWidth  = w;
		this.animationColor = color;
	}

	@SuppressLint("DrawAllocation") @Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A new paint on each draw keeps any settings from an earlier pass from carrying over.
		paint = new Paint();	

		paint.setColor(animationColor);
		// setColor also sets alpha, so this must come after it. It leaves alpha at 100 of 255,
		// whatever alpha the given color had.
		paint.setAlpha(100);
		BlurMaskFilter blurMaskFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		paint.setMaskFilter(blurMaskFilter);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.FILL);

		paint.setAntiAlias(true);

		canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
	}
}
