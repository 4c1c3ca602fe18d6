/*
 * Slides an error banner in and out of view and fills it with an icon, title and explanation
 * chosen by a playlist error code. showErrorMessage slides the banner up to its resting y; if a
 * different code is already shown, it first hides the old banner and shows the new one from the
 * hide's end listener. Both directions can carry an ItemSetCallback and an object handed over only
 * when the slide ends. The shared errorVisible flag is flipped before each animation starts, so it
 * tells where the banner is heading.
 */
package com.draratro.singstar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draratro.singstar.mic.AssetLoader;
import com.draratro.singstar.playlist.GetCatalogueCallback;
import com.draratro.singstar.playlist.ItemSetCallback;
import com.draratro.singstar.playlist.PlaylistErrorCodes;

public class ErrorMessageController {
	/**
	 * Captures the arguments of a showErrorMessage call that must wait until the current banner
	 * has slid out; the hide animation's end listener replays them.
	 */
	private class CreateErrorMessage {
		int errorCode;
		boolean slowTransitionStatus;
		Object objectToPassBack;
		ItemSetCallback itemSetCallback;

		public CreateErrorMessage(int errorCode, boolean slowTransitionStatus,
				Object objectToPassBack, ItemSetCallback itemSetCallback) {
			this.errorCode = errorCode;
			this.slowTransitionStatus = slowTransitionStatus;
			this.objectToPassBack = objectToPassBack;
			this.itemSetCallback = itemSetCallback;
		}

	}

	/**
	 * Picks which sizing rule setErrorMessageSize applies to the icon.
	 */
	private enum ErrorImage {
		MIC, PLAYLIST, HAZARD
	}

	private boolean inAnimationTransition = false;
	private RelativeLayout errorMessageLayout;
	private ImageView errorImage;
	private AutoResizeTextView bigErrorMessage;
	private RelativeLayout bigErrorMessageLayout;
	private AutoResizeTextView errorMessageExplanation;
	private RelativeLayout errorMessageExplanationLayout;
	private GetCatalogueCallback getCatalogueCallback = null;
	/**
	 * Animation durations in milliseconds, as passed to AnimatorSet.setDuration;
	 * slowTransitionStatus in showErrorMessage chooses between them.
	 */
	private int slowTransition, quickTransition;
	private AnimatorSet addAnimSetXY, removeAnimSetXY;
	private int height;
	private int width;
	private Activity activity;
	/**
	 * Code of the message now on the banner; showErrorMessage compares against it to decide
	 * whether a visible banner must be swapped.
	 */
	private int errorCode;
	/**
	 * originalMessageLocation is the banner's resting y and is assigned only in the constructor;
	 * both slide animations are measured from it.
	 */
	private float errorMessageLocation, originalMessageLocation;
	/**
	 * Set before each slide runs, so a second call made mid-slide acts on the state the banner is
	 * heading to.
	 */
	private boolean errorVisible;
	/**
	 * When true, the end listener of a show that carries an ItemSetCallback hides the banner again
	 * at once and clears this flag.
	 */
	private boolean resetAnimation;

	public ErrorMessageController(RelativeLayout errorMessageLayout,
			ImageView errorImage, int slowTransition, int quickTransition,
			AutoResizeTextView bigErrorMessage,
			RelativeLayout bigErrorMessageLayout,
			AutoResizeTextView errorMessageExplanation,
			RelativeLayout errorMessageExplanationLayout, int height,
			int width, float errorMessageLocation, Activity activityVal,
			GetCatalogueCallback catalogueCallback) {
		this.errorMessageLayout = errorMessageLayout;
		this.errorImage = errorImage;
		this.bigErrorMessage = bigErrorMessage;
		this.bigErrorMessageLayout = bigErrorMessageLayout;
		this.errorMessageExplanation = errorMessageExplanation;
		this.errorMessageExplanationLayout = errorMessageExplanationLayout;
		this.height = height;
		this.width = width;
		RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) errorMessageLayout
				.getLayoutParams();
		// The banner fills the width and is height / 3.5 tall; with height 1400 that is 400 px,
		// the same distance the hide animation moves it down.
		int bottomBarHeight = (int) (height / 3.5);
		layoutParams.height = bottomBarHeight;
		layoutParams.width = width;
		// Marked visible only so the removeErrorMessage call below passes its guard and slides the
		// banner off in 1 ms at startup.
		errorVisible = true;

		activity = activityVal;
		getCatalogueCallback = catalogueCallback;
		// Set before the first hide, which moves the banner below this resting place.
		this.errorMessageLocation = errorMessageLocation;
		originalMessageLocation = errorMessageLocation;
		// With a catalogue callback, the startup hide also triggers getCatalogue once it ends.
		if (getCatalogueCallback != null) {
			removeErrorMessage(true);
		} else {
			removeErrorMessage(false);
		}
		// Assigned after the startup hide, which uses its own 1 ms duration and does not read
		// them.
		this.slowTransition = slowTransition;
		this.quickTransition = quickTransition;
		resetAnimation = false;

	}

	// If the playlist is moving then we need to ensure that after the
	// completion of the playlist refresh the error message will also be removed
	public void resetErrorMessageAnimation(boolean resetError) {
		resetAnimation = resetError;

	}

	// Remove the error message
	// -if the error message is currently visible (according to this class) then
	// hide it
	// -if the error message is not visible then set the items immediately
	// -if the itemSetCallback is null then do not call anything
	public synchronized void removeErrorMessage(int animationTime,
			Object objectToPassBack, ItemSetCallback itemSetCallback,
			boolean getCatalogue) {
		if (errorVisible) {
			removeErrorMessageAnim(animationTime, objectToPassBack,
					itemSetCallback, null, getCatalogue);
			errorVisible = false;
		} else {
			// Nothing to animate, so the items are applied right away on the calling thread.
			if (itemSetCallback != null)
				itemSetCallback.setPlaylistItems(objectToPassBack);
		}

	}

	/**
	 * Hides with a 1 ms slide and no item callback; getCatalog is forwarded so the end listener
	 * can request the catalogue.
	 */
	private void removeErrorMessage(boolean getCatalog) {
		if (errorVisible) {
			errorVisible = false;
			removeErrorMessageAnim(1, null, null, null, getCatalog);
		}
	}

	/**
	 * Hides with the quick duration and queues createErrorMessage for when the slide ends; the
	 * flag is cleared first so the replayed show takes its not-visible branch.
	 */
	private void removeErrorMessage(CreateErrorMessage createErrorMessage) {
		if (errorVisible) {
			errorVisible = false;
			removeErrorMessageAnim(quickTransition, null, null,
					createErrorMessage, false);
		}
	}

	// Remove error animation
	// If a call to create an error message was passed in then once the remove
	// animation has terminated then display that error message
	private synchronized void removeErrorMessageAnim(
			int animationTime,
			final Object objectToPassBack,
			final ItemSetCallback itemSetCallback,
			final CreateErrorMessage newErrorMessage, final boolean setCatalogue) {
		new Exception().printStackTrace();

		if (Looper.myLooper() == null)
			Looper.prepare();
		// Stops a show slide still running so two sets do not drive the same view; cancelling an
		// Android Animator also fires its onAnimationEnd, so that show's item callback still runs.
		if (addAnimSetXY != null) {
			addAnimSetXY.cancel();
		}
		inAnimationTransition = true;

		// Slide the error message layout down out of view
		ObjectAnimator animX = ObjectAnimator.ofFloat(errorMessageLayout, "x",
				0f);
		// The target is the banner's own height below its resting place: with height 1400 and
		// resting y 1000, it ends at y 1400.
		ObjectAnimator animY = ObjectAnimator.ofFloat(errorMessageLayout, "y",
				originalMessageLocation + (int) (height / 3.5));

		removeAnimSetXY = new AnimatorSet();
		removeAnimSetXY.setDuration(animationTime);
		removeAnimSetXY.playTogether(animX, animY);
		removeAnimSetXY.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			public void onAnimationEnd(Animator arg0) {
				inAnimationTransition = false;
				// The items held back while the banner slid out are set now.
				if (itemSetCallback != null)
					itemSetCallback.setPlaylistItems(objectToPassBack);
				// A swapped-in message is shown only once the old banner is fully off screen;
				// errorVisible is already false, so showErrorMessage slides it in.
				if (newErrorMessage != null) {
					showErrorMessage(newErrorMessage.errorCode,
							newErrorMessage.slowTransitionStatus,
							newErrorMessage.objectToPassBack,
							newErrorMessage.itemSetCallback);
				}
				Logger.Error("ERROR ANIM VISIBLE END", "End of animation");
				// The catalogue is requested only for hides that asked for it: the startup hide or
				// a public removeErrorMessage call with getCatalogue true.
				if (getCatalogueCallback != null && setCatalogue) {
					getCatalogueCallback.getCatalogue();
					Logger.Error("ErrorMessageController",
							"getCatalogue called");
				}

			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {

			}
		});

		// The set is built on the calling thread but started on the UI thread, since it moves a
		// view.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeAnimSetXY.start();
			}
		});

	}

	// showErrorMessage
	// The item set callback means that the new set of items for this layout will
	// be set once the error message animation has finished
	// The objectToPassBack is handed to the itemSetCallback when the items
	// are set

	public synchronized void showErrorMessage(final int errorCodeVal,
			boolean slowTransitionStatus, final Object objectToPassBack,
			final ItemSetCallback itemSetCallback) {
		// addAnimSetXY.start() below runs on the calling thread, and Android animators need a
		// Looper there, so one is prepared when missing.
		if (Looper.myLooper() == null)
			Looper.prepare();
		inAnimationTransition = true;

		int animationTime;
		if (slowTransitionStatus) {
			animationTime = slowTransition;
		} else {
			animationTime = quickTransition;
		}

		// Only a hidden banner slides in; its text and icon are posted to the UI thread before the
		// slide starts.
		if (!errorVisible) {
			errorCode = errorCodeVal;
			setErrorMessage(errorCodeVal);
			errorVisible = true;

			// errorMessageLocation is only ever lowered here, by 560 for height 1400; the slide
			// itself targets originalMessageLocation.
			errorMessageLocation -= (int) (height / 2.5);

			ObjectAnimator animX = ObjectAnimator.ofFloat(errorMessageLayout,
					"x", 0f);
			// With no start value given, the banner moves from its current y back to its resting
			// y.
			ObjectAnimator animY = ObjectAnimator.ofFloat(errorMessageLayout,
					"y", originalMessageLocation);

			addAnimSetXY = new AnimatorSet();
			addAnimSetXY.setDuration(animationTime);
			addAnimSetXY.playTogether(animX, animY);
			addAnimSetXY.start();
			addAnimSetXY.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator arg0) {
				}

				public void onAnimationEnd(Animator arg0) {
					// Items and the reset check run only when a callback was given; without one,
					// resetAnimation and inAnimationTransition keep their values.
					if (itemSetCallback != null) {
						itemSetCallback.setPlaylistItems(objectToPassBack);
						if (resetAnimation) {
							Logger.Error("ERROR ANIM", "reseting playlistAnimation");
							// A reset requested during the show hides the banner in 1 ms right
							// after the items are set.
							removeErrorMessage(1, null, null, false);
						}
						resetAnimation = false;
						inAnimationTransition = false;

					}
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
				}
			});

		} else {
			// If the error code has changed, then remove the old error message
			// and then print the new one
			if (errorCode != errorCodeVal) {
				// The old message slides out first, and the hide's end listener shows the new one
				// with these same arguments.
				removeErrorMessage(new CreateErrorMessage(errorCodeVal,
						slowTransitionStatus, objectToPassBack, itemSetCallback));
			} else {
				// The same code is already showing, so there is no animation and the items are set
				// at once.
				if (itemSetCallback != null)
					itemSetCallback.setPlaylistItems(objectToPassBack);
			}
		}
	}

	/**
	 * Sizes the icon and the two text rows from the bar height, height / 3.5. With height 1400 the
	 * bar is 400 and the icon 133 tall with a top margin of 25; the playlist icon is 202 wide (133
	 * × 1.5211) and the mic icon 83 wide (133 × 0.63).
	 */
	private void setErrorMessageSize(ErrorImage errorType) {
		int bottomBarHeight = (int) (height / 3.5);

		RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) errorImage
				.getLayoutParams();

		int errorImageHeight;
		if (errorType == ErrorImage.PLAYLIST) {
			RelativeLayout.LayoutParams playlistParams = layoutParams;
			playlistParams.height = errorImageHeight = bottomBarHeight / 3;
			playlistParams.width = (int) (errorImageHeight * 1.5211F);
			playlistParams.setMargins(0, bottomBarHeight / 16, 0, 0);
		} else if (errorType == ErrorImage.MIC) {
			RelativeLayout.LayoutParams micParams = layoutParams;
			micParams.height = errorImageHeight = (bottomBarHeight / 3);
			micParams.width = (int) (errorImageHeight * 0.63F);
			micParams.setMargins(0, bottomBarHeight / 16, 0, 0);
		} else {
			RelativeLayout.LayoutParams hazardParams = layoutParams;
			// The hazard icon is a square scaled from the full height, not from the bar.
			hazardParams.height = (int) (height * MicDimensions.hazardSignSize);
			hazardParams.width = (int) (height * MicDimensions.hazardSignSize);
			hazardParams.setMargins(0, bottomBarHeight / 16, 0, 0);
		}

		// Recomputed because the hazard branch leaves errorImageHeight unset; the text rows always
		// get a third of the bar.
		errorImageHeight = bottomBarHeight / 3;

		layoutParams = (android.widget.RelativeLayout.LayoutParams) bigErrorMessageLayout
				.getLayoutParams();
		layoutParams.height = errorImageHeight;
		// Each text row spans two thirds of the width, for example 600 for width 900.
		layoutParams.width = (int) (width / 1.5);

		layoutParams = (android.widget.RelativeLayout.LayoutParams) errorMessageExplanationLayout
				.getLayoutParams();
		layoutParams.height = errorImageHeight;
		layoutParams.width = (int) (width / 1.5);
		// This bottom margin matches the icon's top margin of one sixteenth of the bar.
		layoutParams.setMargins(0, 0, 0, bottomBarHeight / 16);

	}

	/**
	 * Runs on the UI thread and does nothing without an activity. Text size is reset to 60sp
	 * before each new text. errorRetrieving, failedToGetCatalogue, unsuccessful_delete, 8,
	 * unsuccessful_reorder and micFailed use the singstarLogoRed background, while playlistEmpty,
	 * catalogueEmpty, playlistFull and micUnassigned use searchBoxColor; a code matching no branch
	 * leaves the previous contents in place.
	 */
	private void setErrorMessage(final int errorCode) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (errorMessageLayout != null) {
						bigErrorMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								60);
						errorMessageExplanation.setTextSize(
								TypedValue.COMPLEX_UNIT_SP, 60);

						if (errorCode == PlaylistErrorCodes.playlistEmpty) {
							errorMessageLayout.setBackgroundColor(activity
									.getResources().getColor(
											R.color.searchBoxColor));
							errorImage.setImageDrawable(AssetLoader
									.getDrawable("playlist.png",
											activity.getAssets()));
							errorImage.setColorFilter(Color.WHITE);
							bigErrorMessage.setText(R.string.ID_PLAYLIST_EMPTY);
							errorMessageExplanation
									.setText(R.string.ID_NO_SONGS_IN_PLAYLIST);
							setErrorMessageSize(ErrorImage.PLAYLIST);

						} else if (errorCode == PlaylistErrorCodes.catalogueEmpty) {
							errorMessageLayout.setBackgroundColor(activity
									.getResources().getColor(
											R.color.searchBoxColor));
							errorImage.setImageDrawable(AssetLoader
									.getDrawable("playlist.png",
											activity.getAssets()));
							errorImage.setColorFilter(Color.WHITE);
							bigErrorMessage
									.setText(R.string.ID_CATALOGUE_EMPTY);
							errorMessageExplanation
									.setText(R.string.ID_NO_SONGS_IN_CATALOGUE);
							setErrorMessageSize(ErrorImage.PLAYLIST);

						} else if (errorCode == PlaylistErrorCodes.errorRetrieving) {
							errorMessageLayout.setBackgroundColor(activity
									.getResources().getColor(
											R.color.singstarLogoRed));
							errorImage.setImageDrawable(AssetLoader
									.getDrawable("playlist.png",
											activity.getAssets()));
							errorImage.setColorFilter(Color.WHITE);
							bigErrorMessage
									.setText(R.string.ID_FAILED_TO_GET_PLAYLIST);
							errorMessageExplanation
									.setText(R.string.ID_PLAYLIST_NOT_RETRIEVED);
							setErrorMessageSize(ErrorImage.PLAYLIST);

						} else if (errorCode == PlaylistErrorCodes.failedToGetCatalogue) {
							errorMessageLayout.setBackgroundColor(activity
									.getResources().getColor(
											R.color.singstarLogoRed));
							errorImage.setImageDrawable(AssetLoader
									.getDrawable("playlist.png",
											activity.getAssets()));
							errorImage.setColorFilter(Color.WHITE);
							bigErrorMessage
									.setText(R.string.ID_FAILED_TO_GET_CATALOGUE);
							errorMessageExplanation
									.setText(R.string.ID_CATALOGUE_NOT_RETRIEVED);
							setErrorMessageSize(ErrorImage.PLAYLIST);

						} else if (errorCode == PlaylistErrorCodes.playlistFull) {
							errorMessageLayout.setBackgroundColor(activity
									.getResources().getColor(
											R.color.searchBoxColor));
							errorImage.setImageDrawable(AssetLoader
									.getDrawable("playlist.png",
											activity.getAssets()));
							errorImage.setColorFilter(Color.WHITE);
							bigErrorMessage
									.setText(R.string.ID_PLAYLIST_FULL_TITLE);
							errorMessageExplanation
									.setText(R.string.ID_NO_MORE_SONGS_ADDED);
							setErrorMessageSize(ErrorImage.PLAYLIST);

						} else if (errorCode == PlaylistErrorCodes.micUnassigned) {
							errorMessageLayout.setBackgroundColor(activity
									.getResources().getColor(
											R.color.searchBoxColor));
							errorImage.setImageDrawable(AssetLoader
									.getDrawable("microphone.png",
											activity.getAssets()));
							errorImage.setColorFilter(Color.WHITE);
							bigErrorMessage.setText(R.string.ID_MIC_UNASSIGNED);
							errorMessageExplanation
									.setText(R.string.ID_MIC_UNASSIGNED_MESSAGE);
							setErrorMessageSize(ErrorImage.MIC);

						} else if (errorCode == PlaylistErrorCodes.unsuccessful_delete) {
							errorMessageLayout.setBackgroundColor(activity
									.getResources().getColor(
											R.color.singstarLogoRed));
							errorImage.setImageDrawable(AssetLoader
									.getDrawable("playlist.png",
											activity.getAssets()));
							errorImage.setColorFilter(Color.WHITE);
							bigErrorMessage
									.setText(R.string.ID_FAILED_TO_REMOVE_SONG);
							errorMessageExplanation
									.setText(R.string.ID_SONG_COULD_NOT_BE_REMOVED);
							setErrorMessageSize(ErrorImage.PLAYLIST);

						} else if (errorCode == 8) {
							errorMessageLayout.setBackgroundColor(activity
									.getResources().getColor(
											R.color.singstarLogoRed));
							errorImage.setImageDrawable(AssetLoader
									.getDrawable("playlist.png",
											activity.getAssets()));
							errorImage.setColorFilter(Color.WHITE);
							bigErrorMessage
									.setText(R.string.ID_FAILED_TO_ADD_SONGS);
							errorMessageExplanation
									.setText(R.string.ID_SONGS_COULD_NOT_BE_ADDED);
							setErrorMessageSize(ErrorImage.PLAYLIST);

						} else if (errorCode == PlaylistErrorCodes.unsuccessful_reorder) {
							errorMessageLayout.setBackgroundColor(activity
									.getResources().getColor(
											R.color.singstarLogoRed));
							errorImage.setImageDrawable(AssetLoader
									.getDrawable("playlist.png",
											activity.getAssets()));
							errorImage.setColorFilter(Color.WHITE);
							bigErrorMessage
									.setText(R.string.ID_FAILED_TO_MOVE_SONG);
							errorMessageExplanation
									.setText(R.string.ID_SONG_COULD_NOT_BE_REORDERED);
							setErrorMessageSize(ErrorImage.PLAYLIST);

						} else if (errorCode == PlaylistErrorCodes.micFailed) {
							errorMessageLayout.setBackgroundColor(activity
									.getResources().getColor(
											R.color.singstarLogoRed));
							errorImage.setImageDrawable(AssetLoader
									.getDrawable("exlamation_mark.png",
											activity.getAssets()));
							errorImage.setColorFilter(Color.WHITE);
							bigErrorMessage
									.setText(R.string.ID_MIC_FAILED);
							errorMessageExplanation
									.setText(R.string.ID_MIC_FAILED_MESSAGE);
							setErrorMessageSize(ErrorImage.HAZARD);

						}
					}
				}
			});
		}
	}
}
