package com.draratro.singstar;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size last set down to MIN_TEXT_SIZE px, until the
 * text fits the view's bounds and its maximum number of lines.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 8;

	///the size the text shrinks from, in px
	private float maxTextSize;
	private boolean resizing;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	/**
	 * @param textSize - the size in sp the text shrinks from
	 * @param maxLines - the most lines the text may take
	 */
	public AutoResizeTextView(Context context, float textSize, int maxLines) {
		super(context);
		setTextSize(textSize);
		setMaxLines(maxLines);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		if (!resizing) {
			maxTextSize = getTextSize();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
				bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
	}

	/**
	 * Finds the largest size that fits by halving the range between MIN_TEXT_SIZE and
	 * maxTextSize.
	 */
	private void fitText(int width, int height) {
		CharSequence text = getText();
		if (width <= 0 || height <= 0 || text.length() == 0) {
			return;
		}
		TextPaint paint = new TextPaint(getPaint());
		float low = MIN_TEXT_SIZE;
		float high = maxTextSize;
		if (fits(text, paint, high, width, height)) {
			low = high;
		}
		while (high - low > 0.5f) {
			float size = (low + high) / 2;
			if (fits(text, paint, size, width, height)) {
				low = size;
			} else {
				high = size;
			}
		}
		if (low != getTextSize()) {
			resizing = true;
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
			resizing = false;
		}
	}

	private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		return layout.getHeight() <= height && layout.getLineCount() <= getMaxLines();
	}
}
