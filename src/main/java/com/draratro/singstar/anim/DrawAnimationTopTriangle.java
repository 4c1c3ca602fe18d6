/*
 * Fills a translucent right triangle in the given color, with a solid blur on its outer edge. It
 * builds the path anew on every onDraw, and the stored height plays no part.
 */
package com.draratro.singstar.anim;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * An animation view that shows a triangle towards the top.
 * 
 *
 */
public class DrawAnimationTopTriangle extends View {
	private int screenHeight;
	private int screenWidth;
	private Paint paint = new Paint();
	private int animationColor;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param w Width
	 * @param h Height
	 * @param color Color
	 */
	public DrawAnimationTopTriangle(Context context, int w, int h, int color) {	    
		super(context);
		screenHeight = h;
		screenWidth  = w;
		this.animationColor = color;
	} 

	@Override
	public void onDraw(Canvas canvas){
		
		super.onDraw(canvas);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		paint.setColor(animationColor);
		paint.setAlpha(100);
		// SOLID keeps the inside opaque to the paint's alpha and blurs only outward by radius 8.
		BlurMaskFilter blurMaskFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.SOLID);
		paint.setMaskFilter(blurMaskFilter);
		// Width sets both legs, so the right angle sits at (w, w). With w = 720 the corners are
		// (720,0), (720,720) and (0,720).
		Path p = new Path();
		p.moveTo(screenWidth, 0);
		p.lineTo(screenWidth,screenWidth); //Flip side    
		p.lineTo(0,screenWidth);
		p.lineTo(screenWidth, 0);
		p.close();

		canvas.drawPath(p, paint);

	}
}
