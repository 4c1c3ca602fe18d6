package com.draratro.singstar.anim;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * An animation view that shows a triangle towards the bottom.
 * 
 *
 */
public class DrawAnimationBottomTriangle extends View{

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
	public DrawAnimationBottomTriangle(Context context, int w, int h, int color) {
		super(context);
		screenHeight = h;
		screenWidth  = w;
		this.animationColor = color;
	}   

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// Paint and path are rebuilt on every draw, so later changes to animationColor take
		// effect.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		paint.setColor(animationColor);
		// Alpha is set after setColor, because setColor overwrites alpha; 100 of 255 is about 39%.
		paint.setAlpha(100);
		BlurMaskFilter blurMaskFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		paint.setMaskFilter(blurMaskFilter);
		// Right triangle in the top-left corner. Both legs use the screen width, e.g. w = 1080
		// gives legs of 1080 px.
		Path p = new Path();
		p.moveTo(0,0);
		p.lineTo(0,screenWidth); //Flip side    
		p.lineTo(screenWidth,0);
		p.lineTo( 0,0);
		p.close();

		canvas.drawPath(p, paint);
	}
}
