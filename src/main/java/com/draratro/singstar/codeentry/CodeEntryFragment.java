/*
 * Runs the four-digit pairing screen: it sizes the layout from the screen size kept by the
 * application session, builds an on-screen digit keyboard, and passes each key press to
 * CodeEntryTracker, which draws the boxes. When setEntry returns a value, a worker thread waits
 * 200 ms and the UI thread then sends the code, starts the spinner and starts a 5-second
 * CheckIsConnected timer. The session's callbacks decide the result: networkConnected shows result
 * 1, a rejected code shows result 0, and the timer shows result 2 unless it is interrupted first.
 * Between onStop and onResume, errors are held in errorOccured and replayed once. Back presses
 * follow a two-press exit guarded by showExitMessage and ExitScreenTimeout.
 */
package com.draratro.singstar.codeentry;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralverio.companionutil.DiscoveryDimensions;
import com.draratro.singstar.ApplicationController;
import com.draratro.singstar.ApplicationController.Screen;
import com.draratro.singstar.AutoResizeTextView;
import com.draratro.singstar.ConnectionErrorCodes;
import com.draratro.singstar.CustomRelativeLayout;
import com.draratro.singstar.DeleteEditText;
import com.draratro.singstar.KeyboardLayout;
import com.draratro.singstar.Logger;
import com.draratro.singstar.MainActivityControllerActivity;
import com.draratro.singstar.R;
import com.draratro.singstar.RootFragmentInterface;
import com.draratro.singstar.SoundEffects;
import com.draratro.singstar.UnbindViews;
import com.draratro.singstar.mic.AssetLoader;
import com.draratro.singstar.network.CodeSequenceCallback;
import com.draratro.singstar.network.ErrorCallback;
import com.draratro.singstar.network.NetworkConnectedCallback;
import com.draratro.singstar.wga.GameConnectionState;

/**
 * Code entry screen
 *
*/

public class CodeEntryFragment extends Fragment implements CodeSequenceCallback,
		NetworkConnectedCallback, ErrorCallback, RootFragmentInterface {
	/**
	 * This is the window after the first back press during which a second press exits.
	 * ExitScreenTimeout re-arms the message after it.
	 */
	private static final long EXIT_MESSAGE_TIMEOUT = 1200; // 1.2 seconds
	
	/**
	 * Static, so every instance shares it; it is assigned in onCreateView, and every other method
	 * that uses it needs onCreateView to have run first.
	 */
	protected static ApplicationController session;
	private View fragmentView;
	private EasyTracker easyTracker;
	private CodeEntryTracker codeEntryTracker;
	private String[] code = new String[4];
	/**
	 * Set in onDestroy; errorConnecting and its posted discovery switch check it so that callbacks
	 * arriving after destruction do nothing.
	 */
	private boolean finished = false;
	private boolean started = false;
	/**
	 * Guards networkConnected() so its analytics event and success result happen at most once per
	 * view creation; onCreateView resets it to false.
	 */
	private boolean networkConnected;
	private String userNameValue;

	private boolean colorStatusReceived;
	private boolean micColorReceived = false;
	private RelativeLayout keyboardLayout;
	/**
	 * Read by onStop: when true, network receive is left running because the main menu takes over
	 * the connection.
	 */
	private boolean transitionToMic = false;
	private String TAG = "CodeEntryActivity";
	/**
	 * True means the next back press shows the exit toast; false means it exits.
	 */
	private boolean showExitMessage;
	private Toast toast;
	private MainActivityControllerActivity activity;
	private CustomRelativeLayout singStarCodeEntryLayout;
	private int width, height;
	private TextView errorMessage, title, connectedTo, userName,
			enterCodeTextView, messageValue;

	private KeyboardView keyboardView;
	private Typeface graphik_medium, graphik_light, graphik_regular; // font faces used in layouts
	private CheckIsConnected checkIsConnected;
	private boolean codeIsVerified;
	private RelativeLayout nameLayout;
	private AutoResizeTextView nowEnterCode;
	private TextView pinEntry1, pinEntry2, pinEntry3, pinEntry4;
	private ImageView pinEntryImage1, pinEntryImage2, pinEntryImage3,
			pinEntryImage4;
	private TextView placeHolderTextView;
	private RelativeLayout spinnerLayout, errorMessageLayout, messageLayout;
	private ImageView outerSpinner, innerSpinner, correctMessageSymbol;
	/**
	 * Set once a full code is submitted, or from outside through setKeyboardDisabled; onKey
	 * ignores every key while it is true.
	 */
	private boolean keyboardDisabled = false;
	private ProgressDialog spinner;
	/**
	 * Makes the setup in onActivityCreated run once per fragment instance.
	 */
	private boolean firstTime = true;
	/**
	 * While true, endAppMessage ignores back presses but still reports them as handled.
	 */
	private boolean blurredImageAffected = false;
	/**
	 * True from onStop until onResume; errorOccured uses it to choose between tearing down now and
	 * deferring.
	 */
	private boolean paused = false;
	/**
	 * Set by errorOccured while paused; several errors in that time become one replay in onResume.
	 */
	private boolean errorOccured = false;
	/**
	 * Still 0.0 when onCreateView passes it to the CodeEntryTracker constructor; onActivityCreated
	 * computes the real value and hands it over through setAnimationHeight.
	 */
	private float errorMessageY;
	/**
	 * Makes the screen view and ConnectionChallenged events go out only on the first onStart of
	 * this instance.
	 */
	private boolean startup = true;
	/**
	 * While true, a further rejected code only records analytics and sets the connection state,
	 * with no second rejection animation.
	 */
	private boolean errorConnectingAnimRunning = false;

	/**
	 * Lets other code clear or set the flag that errorConnecting checks before it starts the
	 * rejection animation.
	 */
	public void setErrorConnectingAnimRunning (boolean status)
	{
		errorConnectingAnimRunning = status;
	}

	/**
	 * Starts analytics on every start; the screen name and challenge events are sent only while
	 * startup is still true.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() != null) {
			easyTracker = EasyTracker.getInstance(getActivity());
			easyTracker.activityStart(getActivity()); // Start Google
			// Analytics.
			
			if (startup) {
				easyTracker.set(Fields.SCREEN_NAME, "ConnectChallenge");
				easyTracker.send(MapBuilder.createAppView().build());
				easyTracker.send(MapBuilder.createEvent("SessionEvent",
						"ConnectionChallenged", null, null).build());
				startup = false;
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null) {
			// Network receive is paused only when leaving without pairing; after pairing the main
			// menu goes on reading. Errors arriving from now until onResume are held back instead
			// of tearing down the screen.
			if (!transitionToMic)
				session.pauseNetworkReceive(true);
			paused = true;
			EasyTracker.getInstance(getActivity()).activityStop(getActivity()); // Stop
																				// Google
																				// Analytics.
		}
	}

	public void setKeyboardDisabled(boolean status) {
		keyboardDisabled = status;
	}

	public void setUserName(String userNameValue) {
		this.userNameValue = userNameValue;
	}

	@Override
	public void setActivity(MainActivityControllerActivity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the pixel screen width stored in onCreateView, or 0 if that has not run yet.
	 */
	public float getXFraction() {
		return width;
	}

	/**
	 * Transitions to the main menu and marks transitionToMic as true
	 */
	public void transitionToMicActivity() {
		Logger.Info(TAG,
				"choose Mic color- networkConnected: " + networkConnected
						+ ", micColorReceived:" + micColorReceived);

		// The callbacks are unhooked first so network events arriving during the transition no
		// longer reach this fragment.
		session.setGameSequenceCallbacks(null, null);
		session.setMicColorState(null);
		session.setErrorCallback(null);

		activity.setTransitionAnimation(R.color.white, true,
				Screen.MAINMENU, null, true);

		// Interrupting the sleeping timer throws InterruptedException inside it, so it never shows
		// the timeout result after the screen has moved on.
		if (checkIsConnected != null) {
			checkIsConnected.interrupt();
			checkIsConnected = null;
		}

		// onStop reads this flag to decide whether to pause network receive.
		transitionToMic = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentView = inflater.inflate(R.layout.code_entry, container, false);

		// Fills the shared static session field from the hosting activity's application.
		session = (ApplicationController) getActivity().getApplication();
		
		// Falls back to the session's activity controller when setActivity was not called before
		// the view was created.
		if (activity == null) {
			activity = session.getActivityController();
		}
		
		graphik_light = Typeface.createFromAsset(activity.getAssets(),
				"fonts/Graphik_Light.otf"); // set font for light
		graphik_medium = Typeface.createFromAsset(activity.getAssets(),
				"fonts/Graphik_Medium.otf"); // set font for medium
		graphik_regular = Typeface.createFromAsset(activity.getAssets(),
				"fonts/Graphik_Regular.otf"); // set font for regular

		// Every size below is a fraction or a division of these two pixel values.
		width = session.getWidth();
		height = session.getHeight();

		// set the keyboards layout height
		keyboardLayout = (RelativeLayout) fragmentView
				.findViewById(R.id.keyboardLayoutView);
		LayoutParams params = (LayoutParams) keyboardLayout.getLayoutParams();
		// Keyboard height is a fixed fraction of screen height set by
		// CodeEntryDimensions.keyboardHeight.
		params.height = (int) (CodeEntryDimensions.keyboardHeight * height);

		// set up the keyboard view
		keyboardView = (KeyboardView) fragmentView
				.findViewById(R.id.keyboardview);

		keyboardView.setOnKeyboardActionListener(keyboardActionListener);
		// The key preview popup is turned off, so presses show only in the pin boxes.
		keyboardView.setPreviewEnabled(false);

		// set button images
		Keyboard keyboard = new Keyboard(session, R.xml.keyboard);

		// loop through keys, configuring bitmaps and resizing
		for (Key key : keyboard.getKeys()) {
			@SuppressWarnings("deprecation")
			Drawable icon = key.icon;
			int keyHeight = key.height;
			int keyWidth = key.width;

			// Only keys that have an icon are rescaled. The ratio works out to
			// CodeEntryDimensions.deleteHeight, and it scales both sides times the display
			// density; for example, with a ratio of 0.5, a 100x80 key at density 2 gets a
			// 100x80-pixel bitmap.
			if (icon != null) {
				// bitmap of image
				Bitmap b = ((BitmapDrawable) icon).getBitmap();

				// determine available space
				float ratio = (keyHeight * CodeEntryDimensions.deleteHeight)
						/ keyHeight;

				// resize
				Bitmap bitmapResized = Bitmap.createScaledBitmap(b,
						(int) ((keyWidth * ratio) * activity.getResources()
								.getDisplayMetrics().density),
						(int) ((keyHeight * ratio) * activity.getResources()
								.getDisplayMetrics().density), false);

				// set the button icon
				key.icon = new BitmapDrawable(bitmapResized);
			}
		}

		// set the modified keyboard
		keyboardView.setKeyboard(keyboard);

		// Reset on each view creation so a recreated view can report a new connection.
		networkConnected = false;
		colorStatusReceived = false;
		// Registers this fragment as both the code-sequence and the network-connected callback.
		session.setGameSequenceCallbacks(this, this);

		singStarCodeEntryLayout = (CustomRelativeLayout) fragmentView
				.findViewById(R.id.singStarCodeEntryLayout);
		singStarCodeEntryLayout.setScreenWidth(width);

		LayoutParams codeEntryLayoutParams = (LayoutParams) singStarCodeEntryLayout
				.getLayoutParams();

		// offset for task bar
		codeEntryLayoutParams.setMargins(0, (int) (DiscoveryDimensions.taskBarRatio * height),
				0, 0);

		// set the name layout height
		nameLayout = (RelativeLayout) fragmentView
				.findViewById(R.id.nameLayout);
		LayoutParams nameLayoutParams = (LayoutParams) nameLayout.getLayoutParams();
		nameLayoutParams.height = (int) (CodeEntryDimensions.sizeOfNameLayout * height);

		// set the now enter code layout height
		RelativeLayout nowEnterCodeOverallLayout = (RelativeLayout) fragmentView
				.findViewById(R.id.nowEnterCodeOverallLayout);
		// Padding is width/14 on each side; for example, a 1080-pixel-wide screen gives 77 pixels.
		nowEnterCodeOverallLayout.setPadding((width / 14), 0, (width / 14), 0);
		LayoutParams nowEnterCodeParams = (LayoutParams) nowEnterCodeOverallLayout
				.getLayoutParams();
		nowEnterCodeParams.height = (int) (CodeEntryDimensions.sizeOfNowEnterCode * height);
		nowEnterCodeParams.width = width;

		// nowEnterCode heading and pin entry texts
		nowEnterCode = (AutoResizeTextView) fragmentView
				.findViewById(R.id.nowEnterCode);
		nowEnterCode.setTypeface(graphik_medium);

		// pin entry texts
		pinEntry1 = (TextView) fragmentView.findViewById(R.id.pinEntry1);
		pinEntry1.setTypeface(graphik_light);
		// The pin boxes only display digits; they are not clickable and show no cursor, since
		// input comes from keyboardView.
		pinEntry1.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		pinEntry1.setClickable(false);
		pinEntry1.setCursorVisible(false);
		// Every box starts with the grey background.
		pinEntry1.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.edit_shape_grey));

		pinEntry2 = (TextView) fragmentView.findViewById(R.id.pinEntry2);
		pinEntry2.setTypeface(graphik_light);
		pinEntry2.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		pinEntry2.setClickable(false);
		pinEntry2.setCursorVisible(false);
		pinEntry2.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.edit_shape_grey));

		pinEntry3 = (TextView) fragmentView.findViewById(R.id.pinEntry3);
		pinEntry3.setTypeface(graphik_light);
		pinEntry3.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		pinEntry3.setClickable(false);
		pinEntry3.setCursorVisible(false);
		pinEntry3.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.edit_shape_grey));

		pinEntry4 = (TextView) fragmentView.findViewById(R.id.pinEntry4);
		pinEntry4.setTypeface(graphik_light);
		pinEntry4.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		pinEntry4.setClickable(false);
		pinEntry4.setCursorVisible(false);
		pinEntry4.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.edit_shape_grey));

		pinEntryImage1 = (ImageView) fragmentView
				.findViewById(R.id.pinEntry1Image);
		pinEntryImage2 = (ImageView) fragmentView
				.findViewById(R.id.pinEntry2Image);
		pinEntryImage3 = (ImageView) fragmentView
				.findViewById(R.id.pinEntry3Image);
		pinEntryImage4 = (ImageView) fragmentView
				.findViewById(R.id.pinEntry4Image);
		placeHolderTextView = (TextView) fragmentView
				.findViewById(R.id.placeHolderTextView);
		placeHolderTextView.setTypeface(graphik_light);

		// set up spinners
		innerSpinner = (ImageView) fragmentView.findViewById(R.id.spinnerInner);
		outerSpinner = (ImageView) fragmentView
				.findViewById(R.id.spinnerOutter);
		spinnerLayout = (RelativeLayout) fragmentView
				.findViewById(R.id.spinnerLayout);

		// set up the messages layout
		errorMessageLayout = (RelativeLayout) fragmentView
				.findViewById(R.id.errorMessageLayout);
		messageLayout = (RelativeLayout) fragmentView
				.findViewById(R.id.messageLayout);
		// set up the correct mesage symbol
		correctMessageSymbol = (ImageView) fragmentView
				.findViewById(R.id.correctMessageSymbol);

		LayoutParams symbolParams = (LayoutParams) correctMessageSymbol
				.getLayoutParams();
		// The tick symbol is a square half as tall as the message area.
		symbolParams.height = (int) (CodeEntryDimensions.totalSizeOfMessageArea * height) / 2;
		symbolParams.width = (int) (CodeEntryDimensions.totalSizeOfMessageArea * height) / 2;

		// set up the message value
		RelativeLayout messageValueLayout = (RelativeLayout) fragmentView
				.findViewById(R.id.messageValueLayout);
		LayoutParams messageValueParams = (LayoutParams) messageValueLayout
				.getLayoutParams();
		// The message text row gets a third of the message area's height.
		messageValueParams.height = (int) (CodeEntryDimensions.totalSizeOfMessageArea
				* height / 3f);

		messageValue = (TextView) fragmentView.findViewById(R.id.messageValue);
		messageValue.setTypeface(graphik_light);

		// set up dimensions
		LayoutParams errorMessageParams = (LayoutParams) errorMessageLayout
				.getLayoutParams();
		errorMessageParams.height = (int) (CodeEntryDimensions.totalSizeOfMessageArea * height);

		// set up spinner
		outerSpinner.setBackgroundDrawable(AssetLoader.getDrawable(
				"spinner_code_outer.png", activity.getAssets()));
		innerSpinner.setBackgroundDrawable(AssetLoader.getDrawable(
				"spinner_code_inner.png", activity.getAssets()));

		innerSpinner.setVisibility(View.INVISIBLE);
		outerSpinner.setVisibility(View.INVISIBLE);

		LayoutParams outerSpinnerParams = (LayoutParams) outerSpinner.getLayoutParams();
		// The outer spinner is 80% of the message area's height. The inner one is scaled by the
		// discovery screen's inner-to-outer ratio; for example, an area 200 pixels tall gives an
		// outer spinner of 160.
		outerSpinnerParams.height = (int) ((CodeEntryDimensions.totalSizeOfMessageArea
				* height * 0.8));
		outerSpinnerParams.width = (int) ((CodeEntryDimensions.totalSizeOfMessageArea
				* height * 0.8));

		float innerOuterSpinnerRatio = (DiscoveryDimensions.searchSpinnerInner / DiscoveryDimensions.searchSpinnerOuter);
		LayoutParams innerSpinnerParams = (LayoutParams) innerSpinner.getLayoutParams();
		innerSpinnerParams.height = (int) ((CodeEntryDimensions.totalSizeOfMessageArea
				* height * 0.8) * innerOuterSpinnerRatio);
		innerSpinnerParams.width = (int) ((CodeEntryDimensions.totalSizeOfMessageArea
				* height * 0.8) * innerOuterSpinnerRatio);

		LayoutParams messageLayoutParams = (LayoutParams) messageLayout.getLayoutParams();
		messageLayoutParams.height = (int) (CodeEntryDimensions.totalSizeOfMessageArea * height);

		// pass the code entry tracker the fields it keeps track of
		int spacing = ((width / 12) * 3);
		// Each pin box is a square a quarter of the screen width, 270 pixels on a 1080-pixel
		// screen.
		int sizeOfBox = width / 4;

		// The tracker receives the boxes, their images, the placeholder, the message views, both
		// spinners and this fragment, so it owns the drawing of entries and of results.
		codeEntryTracker = new CodeEntryTracker(activity, pinEntry1, pinEntry2,
				pinEntry3, pinEntry4, pinEntryImage1, pinEntryImage2,
				pinEntryImage3, pinEntryImage4, placeHolderTextView, width / 4,
				height / 4, sizeOfBox, 3, this, messageLayout,
				correctMessageSymbol, messageValue, errorMessageY, height,
				width, innerSpinner, outerSpinner);

		codeIsVerified = false;

		session.setGameSequenceCallbacks(this, this);
		// From here on, game connection errors arrive in errorOccured.
		session.setErrorCallback(this);

		// Keeps the system soft keyboard hidden, so only the in-layout digit keyboard takes input.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Boxes, their images and the placeholder share one square size so they overlap exactly.
		setDimensions(sizeOfBox, pinEntry1);
		setDimensions(sizeOfBox, pinEntry2);
		setDimensions(sizeOfBox, pinEntry3);
		setDimensions(sizeOfBox, pinEntry4);

		setDimensions(sizeOfBox, pinEntryImage1);
		setDimensions(sizeOfBox, pinEntryImage2);
		setDimensions(sizeOfBox, pinEntryImage3);
		setDimensions(sizeOfBox, pinEntryImage4);

		setDimensions(sizeOfBox, placeHolderTextView);

		// bring the pin entry texts to the front
		pinEntry1.bringToFront();
		pinEntry2.bringToFront();
		pinEntry3.bringToFront();
		pinEntry4.bringToFront();

		// The first back press on a new view shows the exit toast.
		showExitMessage = true;

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (firstTime) {
			activity.setActivityInTransition(false);
			firstTime = false;
			errorMessageY = messageLayout.getY();

			ObjectAnimator animY = ObjectAnimator.ofFloat(messageLayout, "y",
					errorMessageY
							- (int) (CodeEntryDimensions.totalSizeOfMessageArea * height));
			// The stored target matches the animated y; for example, a layout at y=1500 with a
			// 200-pixel message area ends at 1300.
			errorMessageY = errorMessageY
					- (int) (CodeEntryDimensions.totalSizeOfMessageArea * height);
			// The tracker gets the resting position the message layout moves from when it shows
			// results.
			codeEntryTracker.setAnimationHeight(errorMessageY);

			messageValue.setText(activity.getResources().getText(
					R.string.ID_INCORRECT_CODE));
			messageLayout.setBackgroundColor(activity.getResources().getColor(
					R.color.inCorrectPinColor));
			correctMessageSymbol.setVisibility(View.GONE);

			// Error layout first, then the message layout, so the message layout ends up on top.
			errorMessageLayout.bringToFront();
			messageLayout.bringToFront();

			AnimatorSet animSetXY = new AnimatorSet();
			// A 1 ms duration makes the move effectively instant while still giving an end
			// callback.
			animSetXY.setDuration(1);

			animSetXY.playTogether(animY);
			animSetXY.start();
			animSetXY.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					activity.completeTransition(Screen.MAINMENU,
							R.color.white, true);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// An error deferred by errorOccured while the fragment was stopped is handled now, after
		// paused is cleared, so it is not deferred again, and only once.
		if (errorOccured) {
			errorOccured = false;
			paused = false;
			// The replay passes a fixed message and null codes, since the original error's details
			// are not kept.
			this.errorOccured("Error sending data.", null, null);
		} else {
			paused = false;
			// Undoes the pause that onStop applied when leaving without pairing.
			session.pauseNetworkReceive(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Game Connection error callback
	 */
	@Override
	public synchronized void errorOccured(String message,
			GameConnectionState.GameErrorCode errorCode,
			GameConnectionState.UnderlyingErrorType underlyingErrorType) {
		if (!paused) {
			closeDownActivity();

			session.stopNetworkAudioService(true, false, false);
			activity.setEndScreenOverlay(null);

			easyTracker.send(MapBuilder.createEvent("SessionEvent",
					"ConnectionLost", null, null).build());
			easyTracker.send(MapBuilder.createEvent("SessionEvent",
					"ConnectionClosed", null, null).build());
		} else {
			errorOccured = true;
		}
	}

	/**
	 * Forces the view's layout params to a dimension-by-dimension square with 3 pixels of padding,
	 * then requests a new layout pass.
	 */
	private void setDimensions(int dimension, View view) {
		// set the view to a square of the given size
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = dimension;
		params.width = dimension;
		view.setPadding(3, 3, 3, 3);
		view.requestLayout();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		codeEntryTracker.destroy();
	}

	@Override
	synchronized public void onDestroy() {
		super.onDestroy();

		UnbindViews.unbindDrawables(singStarCodeEntryLayout);

		session.setGameSequenceCallbacks(null, null);
		
		session.setMicColorState(null);
		
		session.setErrorCallback(null);

		if (spinner != null && spinner.isShowing())
			spinner.dismiss();

		// These listeners are set through static setters, so they are cleared here with null.
		KeyboardLayout.setBackButtonPressed(null);
		DeleteEditText.setDeleteButtonPressed(null);

		finished = true;
	}

	private void closeDownActivity() {

	}

	private void disableAllPinCodes() {
		activity.runOnUiThread(new Runnable() {
			public void run() {

			}
		});
	}

	private void enableAllPinCodes() {
		activity.runOnUiThread(new Runnable() {
			public void run() {

			}
		});
	}

	/**
	 * Checks a key code to see if it is a numeric character 0-9
	 * 
	 * @param keyCode
	 * @return true/false
	 */
	private boolean isValidCharacter(int keyCode) {
		return (keyCode == KeyEvent.KEYCODE_0 || keyCode == KeyEvent.KEYCODE_1
				|| keyCode == KeyEvent.KEYCODE_2
				|| keyCode == KeyEvent.KEYCODE_3
				|| keyCode == KeyEvent.KEYCODE_4
				|| keyCode == KeyEvent.KEYCODE_5
				|| keyCode == KeyEvent.KEYCODE_6
				|| keyCode == KeyEvent.KEYCODE_7
				|| keyCode == KeyEvent.KEYCODE_8 || keyCode == KeyEvent.KEYCODE_9);
	}

	/**
	 * Checks a string to see if it is a numeric character 0-9
	 * 
	 * @param keyCode
	 * @return true/false
	 */
	private boolean isValidCharacter(String keyCode) {
		return (keyCode.equals("0") || keyCode.equals("1")
				|| keyCode.equals("2") || keyCode.equals("3")
				|| keyCode.equals("4") || keyCode.equals("5")
				|| keyCode.equals("6") || keyCode.equals("7")
				|| keyCode.equals("8") || keyCode.equals("9"));
	}

	/**
	 * Every key code goes to the back-press handler, and the key is always reported as handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return endAppMessage();
	}
	
	/**
	 * This is a two-press exit. The first press shows the toast and clears showExitMessage. A
	 * second press within EXIT_MESSAGE_TIMEOUT stops the audio service and returns to discovery.
	 * While blurredImageAffected is set, presses do nothing but are still consumed.
	 */
	public boolean endAppMessage() {
		if (!blurredImageAffected) {
			if (showExitMessage) {
				LayoutInflater inflater = activity.getLayoutInflater();
				View layout = inflater.inflate(
						R.layout.toast_layout,
						(ViewGroup) fragmentView
								.findViewById(R.id.toast_layout_root));

				Drawable toastDrawable = getResources().getDrawable(
						R.drawable.background_toast);
				// Alpha 120 out of 255 makes the toast background about 47% opaque.
				toastDrawable.setAlpha(120);
				layout.setBackgroundDrawable(toastDrawable);

				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText(R.string.ID_BACK_OUT_MESSAGE);

				// Kept in a field so the second press can cancel the toast before exiting.
				toast = new Toast(activity.getApplicationContext());
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();

				showExitMessage = false;

				// Each first press starts a new timer thread that re-arms showExitMessage after
				// EXIT_MESSAGE_TIMEOUT.
				new ExitScreenTimeout().start();

			} else {
				if (toast != null) {
					toast.cancel();
				}

				// Stops the network audio service before returning to the discovery screen.
				session.stopNetworkAudioService(true, false, true);

				activity.setTransitionAnimation(R.color.singstarLogoRed, false, Screen.DISCOVERY, null, false);
				
				// Re-armed so that the next back press on this screen shows the toast again.
				showExitMessage = true;
			}
		}
		return true;

	}

	/**
	 * Displays a toast of the specified error code
	 * 
	 * @param errorCode
	 */
	private void toast(final String errorCode) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				LayoutInflater inflater = activity.getLayoutInflater();
				View layout = inflater.inflate(
						R.layout.toast_layout,
						(ViewGroup) fragmentView
								.findViewById(R.id.toast_layout_root));

				Drawable toastDrawable = getResources().getDrawable(
						R.drawable.background_toast);
				toastDrawable.setAlpha(120);
				layout.setBackgroundDrawable(toastDrawable);

				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText(errorCode);

				Toast toast = new Toast(activity);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}
		});
	}

	/**
	 * Once the network has been connected, marks the entered pin as correct
	 */
	@Override
	synchronized public void networkConnected() {
		if (!networkConnected) {
			easyTracker.send(MapBuilder.createEvent("SessionEvent",
					"ConnectionEstablished", null, null).build());
			networkConnected = true;

			Logger.Info("CodeEntry", "NETWORK HAS BEEN CONNECTED.");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (isAdded()) {
						codeIsVerified = true;
						// Result 1 is the value this class passes on success; rejection passes 0
						// and the timeout passes 2.
						codeEntryTracker.showPinResult(1, false);
					}
				}
			});
		}
	}

	/**
	 * Allows for the code to be entered
	 */
	@Override
	public boolean initiateCodeSequence() {
		// Always allows code entry.
		return true;
	}

	/**
	 * Connection error callback
	 * 
	 * @param errorCode
	 */
	@Override
	synchronized public void errorConnecting(final int errorCode) {
		if (!finished) {
			if (errorCode == ConnectionErrorCodes.ERROR_FAILED_CODE_ENTRY) {
				easyTracker.send(MapBuilder.createEvent("SessionEvent",
						"ConnectionCodeRejected", null, null).build());

				session.setConnectionState(GameConnectionState.GameState.stateCodeRejected);

				if (!errorConnectingAnimRunning 
						&& getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (isAdded()) {
								errorConnectingAnimRunning = true;
								codeEntryTracker.showPinResult(0, false);

								// Stops the 5-second timer so the timeout result does not
								// overwrite the rejection result.
								if (checkIsConnected != null) {
									checkIsConnected.interrupt();
									checkIsConnected = null;
								}
	
								codeIsVerified = true;
							}
						}
					});
				}
			} else if (errorCode == ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS) {
				easyTracker.send(MapBuilder.createEvent("SessionEvent",
						"ConnectError", "LimitReached", null).build());
				
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// Checked again on the UI thread because onDestroy may have run after
							// the runnable was posted.
							if (!finished) {
								activity.switchToDiscovery(
									true,
									ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS,
									false, false, false, false);
							}
						}
					});
				}
			} else if (errorCode == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
				easyTracker.send(MapBuilder.createEvent("SessionEvent",
						"ConnectError", "UnsupportedVersion", null).build());

			} else {
				easyTracker.send(MapBuilder.createEvent("SessionEvent",
						"ConnectError", "ConnectFailed", null).build());
			}
		}
	}

	public void setTransitionToMic(boolean transition) {
		this.transitionToMic = transition;
	}

	public void setBlurredImageAffected(boolean status) {
		blurredImageAffected = status;
	}

	public void setHigherPriorityAppInserted() {
	}

	/**
	 * Fires an event when the keyboard is pressed Only fires the event if they
	 * keyboard+edittext-boxes have not been disabled and then delayed
	 * reenabling
	 */
	private KeyboardView.OnKeyboardActionListener keyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
		@Override
		public void onPress(int primaryCode) {
			// Disabled on press and re-enabled at the start of onKey, so the view stays disabled
			// between a key's press and its delivery.
			keyboardView.setEnabled(false);
		}

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			keyboardView.setEnabled(true);

			if (!keyboardDisabled && getActivity() != null && isAdded()) {
				SoundEffects.d_pad.playSound(getActivity());
				// The sound plays for every accepted key; only a non-null return from setEntry
				// starts the submission.
				final String value = codeEntryTracker.setEntry(primaryCode);

				if (value != null) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The 200 ms wait runs on a worker thread so the UI thread keeps
								// drawing; an interrupt only prints the stack trace and the
								// submission still goes ahead.
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (activity != null && isAdded()) activity.runOnUiThread(new Runnable() {
								public void run() {
									// Rechecked on the UI thread because the fragment may have
									// been detached during the delay.
									if (value != null
											&& getActivity() != null
											&& isAdded()) {
										// Input stays locked from here; this class does not clear
										// keyboardDisabled, so only a call to
										// setKeyboardDisabled(false) reopens it.
										keyboardDisabled = true; // stop further keyboard input
										keyboardView
												.setEnabled(false);
										session.sendConnectionCode(new String(
												value));
										session.setConnectionState(GameConnectionState.GameState.stateCodeSubmitted);
										easyTracker
												.send(MapBuilder
														.createEvent(
																"SessionEvent",
																"ConnectionCodeSubmitted",
																null, null)
														.build());

										// Only the outer spinner rotates; the inner one is just
										// made visible, and fill-after keeps the rotated state
										// once the animation ends.
										AnimationSet spinnerAnimation = (AnimationSet) AnimationUtils
												.loadAnimation(
														getActivity(),
														R.anim.animate_rotate);
										spinnerAnimation.setFillAfter(true);
										spinnerAnimation.setFillBefore(true);
										outerSpinner
												.setVisibility(ImageView.VISIBLE);
										innerSpinner
												.setVisibility(ImageView.VISIBLE);
										outerSpinner
												.startAnimation(spinnerAnimation);

										// The timeout starts only after the code has been sent, so
										// the 5 seconds are counted from the submission.
										checkIsConnected = new CheckIsConnected();
										checkIsConnected.start();
									}
								}
							});
						}
					});
					thread.start();
				}
			}
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeUp() {
		}
	};

	/**
	 * Checks to see if it connected after the first pin connection (inside
	 * connected activity) has occurred (Timeout, return real response here for
	 * not connected scenario)
	 * 
	 * 
	 */
	public class CheckIsConnected extends Thread {
		public void run() {
			try {
				Thread.sleep(5000);

				if (codeEntryTracker != null && isAdded()) {
					codeEntryTracker.showPinResult(2, true);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Allows the exit message to be shown again after a short timeout
	 */
	public class ExitScreenTimeout extends Thread {
		/**
		 * Re-arms the toast 1200 ms after a first press. For example, a second press at 1.0 s
		 * exits, while one at 1.5 s shows the toast again; an interrupt leaves the flag false.
		 */
		public void run() {
			try {
				Thread.sleep(EXIT_MESSAGE_TIMEOUT);

				showExitMessage = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
