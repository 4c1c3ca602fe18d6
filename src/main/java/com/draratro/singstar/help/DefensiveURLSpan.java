package com.draratro.singstar.help;

import android.content.ActivityNotFoundException;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

/**
 * A link that does nothing, instead of crashing, when no app can open its URL.
 */
public class DefensiveURLSpan extends URLSpan {

	public DefensiveURLSpan(String url) {
		super(url);
	}

	@Override
	public void onClick(View widget) {
		try {
			super.onClick(widget);
		} catch (ActivityNotFoundException e) {
			Log.w("DefensiveURLSpan", "No app opens " + getURL());
		}
	}
}
