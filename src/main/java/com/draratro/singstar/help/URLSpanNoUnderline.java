package com.draratro.singstar.help;

import android.text.TextPaint;

/**
 * A safe link drawn without an underline.
 */
public class URLSpanNoUnderline extends DefensiveURLSpan {

	public URLSpanNoUnderline(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		super.updateDrawState(paint);
		paint.setUnderlineText(false);
	}
}
