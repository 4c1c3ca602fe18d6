/*
 * A RelativeLayout whose x position can be read and set as a fraction of a stored screen width.
 */
package com.draratro.singstar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {
	private int screenWidth;
	
	
	public CustomRelativeLayout(Context context) {
		super(context);
	}
	
	public CustomRelativeLayout(Context context, AttributeSet attribSet) {
		super(context, attribSet);
	}
	
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}
	
	
	/**
	 * With width 1000 and x 250 this returns 0.25; it returns 0 until setScreenWidth stores a
	 * nonzero width.
	 */
	public float getXFraction() {
		return ((screenWidth == 0)? 0 : (getX()/screenWidth) );
	}

	/**
	 * Fraction 0.5 with width 1000 puts the view at x 500.
	 */
	public void setXFraction(float xFraction) {
		setX((screenWidth > 0)? (xFraction * screenWidth) : 0);
	}

}
