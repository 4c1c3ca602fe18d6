package com.draratro.singstar.anim;

import android.app.Activity;
import android.content.Intent;

/**
 * Will start a new intent after an animation ends.
 *
 */
public class IntentEndAnimationAction implements EndAnimationAction {

	private Intent intent;
	private Activity activity;

	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param intent
	 */
	public IntentEndAnimationAction(Activity activity, Intent intent) {
		this.intent = intent;
		this.activity = activity;
	}

	@Override
	public void endAnimationAction() {
		// finish() after starting the next activity, so Back does not return to this screen.
		activity.startActivity(intent);
		activity.finish();
	}
}
