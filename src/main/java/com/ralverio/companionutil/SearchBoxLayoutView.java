/*
 * RelativeLayout subclass created from XML through its (Context, AttributeSet) constructor. Each
 * override only calls the superclass, so it measures and animates like a plain RelativeLayout.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class SearchBoxLayoutView  extends RelativeLayout {

	/**
	 * Static, so a value set through setHeight is shared by every instance.
	 */
	private static int height;
	private Context myContext;

	public static void setHeight(int height) {
		SearchBoxLayoutView.height = height;
	}

	public SearchBoxLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public Animation getAnimation() {
		return super.getAnimation();
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
	}

}
