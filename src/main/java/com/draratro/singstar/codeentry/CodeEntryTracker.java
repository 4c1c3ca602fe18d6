package com.draratro.singstar.codeentry;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.singstar.MainActivityControllerActivity;
import com.draratro.singstar.R;
import com.draratro.singstar.mic.AssetLoader;

/**
 * Fills the four pin boxes from the keyboard's key codes, and shows the console's answer to a
 * submitted code in the message panel. A right code moves on to the main menu; a wrong one or a
 * time-out clears the boxes and lets the user type again.
 */
public class CodeEntryTracker {

	private static final int CODE_LENGTH = 4;
	///how long an answer stays on screen before the screen moves on or takes a new code
	private static final long MESSAGE_TIME = 1500;
	private static final long PANEL_ANIMATION_TIME = 300;

	private final MainActivityControllerActivity activity;
	private CodeEntryFragment fragment;
	private final TextView[] pinEntries;
	private final RelativeLayout messageLayout;
	private final ImageView correctMessageSymbol;
	private final TextView messageValue;
	private final ImageView innerSpinner, outerSpinner;
	///the panel's raised, hidden y; it is shown one panel height below
	private float animationHeight;
	private final int panelHeight;
	private final StringBuilder code = new StringBuilder();
	private Animator panelAnimator;
	private boolean destroyed;

	public CodeEntryTracker(MainActivityControllerActivity activity, TextView pinEntry1, TextView pinEntry2, TextView pinEntry3, TextView pinEntry4,
			ImageView pinEntryImage1, ImageView pinEntryImage2, ImageView pinEntryImage3, ImageView pinEntryImage4, TextView placeHolderTextView,
			int boxWidth, int boxHeight, int sizeOfBox, int padding, CodeEntryFragment fragment, RelativeLayout messageLayout,
			ImageView correctMessageSymbol, TextView messageValue, float animationHeight, int height, int width,
			ImageView innerSpinner, ImageView outerSpinner) {
		this.activity = activity;
		this.fragment = fragment;
		this.pinEntries = new TextView[] { pinEntry1, pinEntry2, pinEntry3, pinEntry4 };
		this.messageLayout = messageLayout;
		this.correctMessageSymbol = correctMessageSymbol;
		this.messageValue = messageValue;
		this.animationHeight = animationHeight;
		this.panelHeight = (int) (CodeEntryDimensions.totalSizeOfMessageArea * height);
		this.innerSpinner = innerSpinner;
		this.outerSpinner = outerSpinner;
		correctMessageSymbol.setImageDrawable(AssetLoader.getDrawable("check_mark.png", activity.getAssets()));
	}

	public void setAnimationHeight(float animationHeight) {
		this.animationHeight = animationHeight;
	}

	/**
	 * A digit fills the next empty box and delete empties the last filled one.
	 * @return the whole code once its last digit is in, otherwise null
	 */
	public String setEntry(int primaryCode) {
		if (primaryCode == KeyEvent.KEYCODE_DEL) {
			if (code.length() > 0) {
				code.deleteCharAt(code.length() - 1);
				pinEntries[code.length()].setText("");
			}
		} else if (primaryCode >= KeyEvent.KEYCODE_0 && primaryCode <= KeyEvent.KEYCODE_9 && code.length() < CODE_LENGTH) {
			String digit = String.valueOf(primaryCode - KeyEvent.KEYCODE_0);
			pinEntries[code.length()].setText(digit);
			code.append(digit);
			if (code.length() == CODE_LENGTH) {
				return code.toString();
			}
		}
		return null;
	}

	/**
	 * Shows the console's answer; it may be called from any thread.
	 * @param result - 1 when the code was accepted
	 * @param timedOut - true when no answer came
	 */
	public void showPinResult(final int result, final boolean timedOut) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (!destroyed) {
					showResult(result == 1, timedOut);
				}
			}
		});
	}

	private void showResult(final boolean correct, boolean timedOut) {
		innerSpinner.clearAnimation();
		outerSpinner.clearAnimation();
		innerSpinner.setVisibility(View.INVISIBLE);
		outerSpinner.setVisibility(View.INVISIBLE);

		messageValue.setText(correct ? R.string.ID_CORRECT_CODE : timedOut ? R.string.ID_CONNECTION_TIMED_OUT : R.string.ID_INCORRECT_CODE);
		messageLayout.setBackgroundColor(activity.getResources().getColor(
				correct ? R.color.correctPinColor : timedOut ? R.color.timeoutPinColor : R.color.inCorrectPinColor));
		correctMessageSymbol.setVisibility(correct ? View.VISIBLE : View.GONE);

		movePanel(animationHeight + panelHeight, new Runnable() {
			public void run() {
				messageLayout.postDelayed(new Runnable() {
					public void run() {
						if (destroyed) {
							return;
						}
						if (correct) {
							fragment.transitionToMicActivity();
						} else {
							takeNewCode();
						}
					}
				}, MESSAGE_TIME);
			}
		});
	}

	private void takeNewCode() {
		code.setLength(0);
		for (TextView pinEntry : pinEntries) {
			pinEntry.setText("");
		}
		movePanel(animationHeight, new Runnable() {
			public void run() {
				fragment.setErrorConnectingAnimRunning(false);
				fragment.setKeyboardDisabled(false);
			}
		});
	}

	private void movePanel(float y, final Runnable end) {
		panelAnimator = ObjectAnimator.ofFloat(messageLayout, "y", y);
		panelAnimator.setDuration(PANEL_ANIMATION_TIME);
		panelAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (!destroyed) {
					end.run();
				}
			}
		});
		panelAnimator.start();
	}

	public void destroy() {
		destroyed = true;
		if (panelAnimator != null) {
			panelAnimator.cancel();
		}
		fragment = null;
	}
}
