package com.draratro.singstar;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * List of sound effect sounds.
 *
 */
public enum SoundEffects {

	d_pad (R.raw.d_pad),
	menu_quick_Action(R.raw.menu_quick_action),
	select (R.raw.select), 
	notification(R.raw.notification), 
	swipe (R.raw.swipe);	

	private int item;

	/**
	 * item is a raw resource id passed to MediaPlayer.create.
	 */
	SoundEffects(int item) {
		this.item = item;
	}
	
	/**
	 * Play a sound effect
	 *
	 * @param context The current context.
	 */
	public void playSound(Context context) {

		// Playback is best effort: a null context, a null player or any thrown error plays
		// nothing.
		if (context != null) {
			try {
				MediaPlayer mp = MediaPlayer.create(context, item);

				if (mp != null) {
					// Each player is released once its sound has played.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							player.release();
						}
					});
					mp.start();
				}
			} catch (Throwable e) {

			}
		}
	}
}
