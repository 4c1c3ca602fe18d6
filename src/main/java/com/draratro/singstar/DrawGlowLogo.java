/*
 * A view that draws one gray rectangle whose position and size are computed once in the
 * constructor from a logo size and the screen size.
 */
package com.draratro.singstar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DrawGlowLogo extends View
{
	Paint paint = new Paint();
	private double width;
	private double height;
	private int screenWidth;
	private int screenHeight;
double w,x,y,h;
	public DrawGlowLogo(Context context, int screenWidth, int screenHeight, double width, double height)
	{
		super(context);
		this.width = width;
		this.height = height;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		 
		// The rectangle is centred horizontally on screen, and heightAdd starts it one full screen
		// height down.
		double widthAdd = (screenWidth-width)/2;
		double heightAdd = screenHeight;
		
		 // With width 400 and screenWidth 1000, widthAdd is 300, w is 88.75 and x is 200 - 44.375
		 // + 300 = 455.625.
		 w = width*0.22187499701976776;
		 x = width/2-w/2+widthAdd;
		 y = 0.5950704216957092*height+heightAdd;
		 h = 0.26408451795578003*height;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(3);
		canvas.drawRect((float)x, (float)(y+h), (float)(x+w), (float)y, paint);
	}
}
