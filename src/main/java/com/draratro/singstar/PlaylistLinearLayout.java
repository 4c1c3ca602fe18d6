/*
 * LinearLayout whose own touch events go to an optional GestureDetector, which is supplied after
 * construction through setGestureDetector.
 */
package com.draratro.singstar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class PlaylistLinearLayout extends LinearLayout {
	
	private GestureDetector gestureDetector = null;

	public PlaylistLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PlaylistLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlaylistLinearLayout(Context context) {
		super(context);
	}
	
	public void setGestureDetector(GestureDetector gestureDetector){
		this.gestureDetector = gestureDetector;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// With no detector set, it returns false, so the touch is not consumed here.
    	if (gestureDetector == null) {
    		return false;
    	} else {
    		return gestureDetector.onTouchEvent(event);
    	}
    }
}
