/*
 * Hosts one fragment container and swaps the discovery, code-entry, microphone, main-menu and
 * playlist screens in and out of it. The `status` field records which fragment is showing, and the
 * application-wide controller is told the matching `Screen`. `onCreate` sizes the views. The first
 * window focus measures the screen and picks the opening screen. After that,
 * `setTransitionAnimation` slides a coloured overlay across, calls `startAnimationProcess`, which
 * calls one of the `switchTo...` methods, and then optionally calls `completeTransition`. Every
 * switch calls `removeFragment` while `status` still names the outgoing screen, and only then
 * assigns the new status. The back key is ignored while `activityInTransition` or
 * `disconnectVisible` is set.
 */
package com.draratro.singstar;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralverio.companionutil.CompanionUtilDiscoveryCallbackFragment;
import com.ralverio.companionutil.DiscoveryDimensions;
import com.draratro.singstar.ApplicationController.Screen;
import com.draratro.singstar.anim.BlurAnimationScreen;
import com.draratro.singstar.codeentry.CodeEntryFragment;
import com.draratro.singstar.help.HelperViewAnimations;
import com.draratro.singstar.info.InfoFragment;
import com.draratro.singstar.mainmenu.MainMenuFragment;
import com.draratro.singstar.mic.AssetLoader;
import com.draratro.singstar.mic.MicFragment;
import com.draratro.singstar.playlist.ImageLoader;
import com.draratro.singstar.playlist.ItemSetCallback;
import com.draratro.singstar.playlist.PlaylistFragment;

/**
 * Serves as the `ErrorMessageVisibility` target through `setErrorMessageVisibility`, and as the
 * `EndApplicationCallback` through `finishActivity`.
 */
public class MainActivityControllerActivity extends Activity implements
		ErrorMessageVisibility, EndApplicationCallback {

	/**
	 * Built in `onCreate` over `overallLayout`. It supplies the screen bitmap blurred by
	 * `setEndScreenOverlay` and the blurred view that `switchToDiscovery` fades out.
	 */
	private BlurAnimationScreen blurAnimationScreen;
	private final String TAG = MainActivityControllerActivity.class
			.getSimpleName();
	/**
	 * One fragment per screen, created fresh on each switch. `removeFragment` sets `micFragment`,
	 * `mainMenuFragment`, `codeEntryFragment`, `discoveryFragment` and `infoFragment` back to
	 * null, but it leaves `playListFragment` holding its instance.
	 */
	private MicFragment micFragment;
	private MainMenuFragment mainMenuFragment;
	private PlaylistFragment playListFragment;
	boolean accelerometerPresent;
	Sensor accelerometerSensor;
	SensorManager sensorManager;
	private InfoFragment infoFragment;
	/**
	 * Text of the full-screen disconnect layout (`mainErrorMessageLayout`). Their typefaces are
	 * loaded from assets in `onCreate`.
	 */
	private TextView bigErrorMessage, errorMessageExplanation,
			errorMessageContinue, connectMessage;
	private RelativeLayout mainErrorMessageLayout;
	private RelativeLayout continueButtonLayout, errorMessageContinueLayout,
			fragmentContainerController, connectionLostMessageLayout,
			connectMessageLayout, helpLayout, questionMarkLayout,
			endScreenOverlay;
	private ImageView hazardSign, endScreenOverlayImage;
	private Button continueButton;
	/**
	 * The `Application` object, cast in `onCreate`. It receives screen size, current screen and
	 * functionality messages from this activity.
	 */
	private ApplicationController controller;
	private CodeEntryFragment codeEntryFragment;
	/**
	 * `disconnectVisible` is set by `setEndScreenOverlay` and cleared by the continue button.
	 * `helpBarAvailable` is true while the top help bar is slid down: the switches slide it up and
	 * clear it, and `switchToDiscovery` slides it down and sets it. `activityInTransition` and
	 * `disconnectVisible` both gate the back key.
	 */
	private boolean disconnectVisible, helpBarAvailable = true,
			blurredEffect = false, activityInTransition = false;
	/**
	 * Usable screen size in pixels. It is first computed in `onCreate` and recomputed once in
	 * `onWindowFocusChanged`, where it is also pushed to the controller.
	 */
	private int width, height;
	private Typeface graphik_light, graphik_medium, graphik_regular;
	private CompanionUtilDiscoveryCallbackFragment discoveryFragment;
	private GestureDetector gestureDetector = null;
	private ImageButton helpButton;
	private RelativeLayout genericLayout, overallLayout;
	private ImageView errorImage;
	private AutoResizeTextView popUpBigErrorMessage,
			popupErrorMessageExplanation;
	private RelativeLayout popUpBigErrorMessageLayout,
			popupErrorMessageExplanationLayout;

	/**
	 * Thread restarted by `resetTransitionStatusTimer` and interrupted by
	 * `setActivityInTransition`.
	 */
	private ResetTransitionStatusTimer transitionStatusTimer;

	/**
	 * Durations in milliseconds for the pop-up error message. They are handed to the
	 * `ErrorMessageController` in `onPostCreate`.
	 */
	private final int errorMessageAnimationTime = 400;
	private final int errorMessageTransitionAnimationTime = 200;
	/**
	 * `firstTimeTransition` makes the setup in `onWindowFocusChanged` run only on the first focus
	 * gain. `goingBackStatus` is true when the launching intent carries a "goingBack" extra.
	 * `firstTime` is true only on the launch that first writes the stored run flag.
	 */
	private boolean firstTimeTransition = true, goingBackStatus = false,
			firstTime = false;
	/**
	 * Error code handed to the discovery fragment on first focus. It defaults to `ERROR_INVALID`
	 * unless the intent carries an "errorCode" extra.
	 */
	private int errorCode;
	private ErrorMessageController errorMessageController;
	/**
	 * Null until the first switch completes, so `removeFragment` and `onKeyDown` test it for null
	 * before switching on it.
	 */
	private ActivityStatus status;
	OrientationEventListener mOrientationListener;
	/**
	 * Last rotation the orientation listener requested, or -1 when it has requested none since
	 * `switchToMic` reset it.
	 */
	int surfaceRotation = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// Starts the crash reporter before any other setup, so failures later in `onCreate` are
		// reported.
		Crashlytics.start(this);
	    // Must run before `setContentView`; the window rejects feature requests after content is
	    // set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    // Keeps the display awake while this activity is in front. The hardware volume keys then
	    // adjust the music stream.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    // Flips between portrait and reverse portrait from raw sensor degrees. Readings strictly
	    // between 0 and 90 request portrait, and readings strictly between 180 and 270 request
	    // reverse portrait. Every other value leaves the orientation alone, including 0, 90 to
	    // 180, 270 and up, and the unknown value -1. For example, 45 gives portrait, 200 gives
	    // reverse portrait and 300 changes nothing. The listener is enabled only for the mic
	    // screen.
	    mOrientationListener = new OrientationEventListener(this) {
	        @Override
	        public void onOrientationChanged(int orientation) {
	        	if(((orientation < 90) && (orientation > 0))){
					// Portrait 
					if(surfaceRotation!= Surface.ROTATION_0){
						surfaceRotation = Surface.ROTATION_0;
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
					}
				}else{
					if((orientation > 180) && (orientation < 270)){
						// Reverse portrait
						if(surfaceRotation!= Surface.ROTATION_180){
							surfaceRotation = Surface.ROTATION_180;			
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);	
						}
					}
				}	
	        }
	    };
	    
		// Looks up the system status bar dimension by name. If the resource is not found the id is
		// 0, the height stays 0 and the full display height is used.
		int statusBarHeight = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}

		// The manifest's application class must be `ApplicationController`, otherwise this cast
		// throws.
		controller =  (ApplicationController) getApplication();

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		// Height excludes the status bar. For example, a 1080x1920 display with a 75 px bar gives
		// width 1080 and height 1845.
		height = size.y - statusBarHeight;

		// Content must be set before any `findViewById` below, which would otherwise return null.
		setContentView(R.layout.main_activity_controller);

		graphik_light = Typeface.createFromAsset(getAssets(),
				"fonts/Graphik_Light.otf");
		graphik_medium = Typeface.createFromAsset(getAssets(),
				"fonts/Graphik_Medium.otf");
		graphik_regular = Typeface.createFromAsset(getAssets(),
				"fonts/Graphik_Regular.otf");

		mainErrorMessageLayout = (RelativeLayout) findViewById(R.id.mainErrorMessageLayout);
		fragmentContainerController = (RelativeLayout) findViewById(R.id.fragment_container_controller);
		connectionLostMessageLayout = (RelativeLayout) findViewById(R.id.connectionLostMessageLayout);
		hazardSign = (ImageView) findViewById(R.id.hazardSign);
		bigErrorMessage = (TextView) findViewById(R.id.bigErrorMessage);
		errorMessageExplanation = (TextView) findViewById(R.id.errorMessageExplanation);
		continueButton = (Button) findViewById(R.id.continueButton);
		continueButtonLayout = (RelativeLayout) findViewById(R.id.continueButtonLayout);
		errorMessageContinue = (TextView) findViewById(R.id.errorMessageContinue);
		errorMessageContinue.setTypeface(graphik_medium);
		errorMessageExplanation.setTypeface(graphik_medium);
		bigErrorMessage.setTypeface(graphik_light);
		errorMessageContinueLayout = (RelativeLayout) findViewById(R.id.errorMessageContinueLayout);
		connectMessageLayout = (RelativeLayout) findViewById(R.id.connectMessageLayout);
		
		connectMessage =  (TextView) findViewById(R.id.connectMessage);
		connectMessage.setTypeface(graphik_medium);

		// The hardware acceleration window flag only exists from API 11, so older devices skip it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// First-launch detection. When the stored flag is missing it is written as true at once,
		// so only this launch sees `firstTime` true. `switchToDiscovery` then hides the help
		// layout.
		SharedPreferences settings = getSharedPreferences("hasRunBefore", MODE_PRIVATE);
		boolean hasRun = settings.getBoolean("hasRun", false);
		if (hasRun == false) {
			SharedPreferences.Editor editor = getSharedPreferences("hasRunBefore", MODE_PRIVATE).edit();
		    editor.putBoolean("hasRun", true);
		    editor.commit();
		    firstTime  = true;
		}

		// Registers this activity with the application so other components can reach its switch
		// and error methods.
		controller.setActivityController(this);

		// ACTION_DOWN shows the pressed colour. ACTION_UP plays the select sound, restores the
		// colour, dismisses the pop-up error, disables mic settings and returns to discovery. The
		// listener returns true for every event, so it consumes the whole gesture.
		continueButtonLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					continueButtonLayout.setBackgroundColor(getResources()
							.getColor(R.color.singstarMicColorPressed));
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					SoundEffects.select.playSound(
							MainActivityControllerActivity.this);
					disconnectVisible = false;

					continueButtonLayout.setBackgroundColor(getResources()
							.getColor(R.color.discoveryBackground));
					hideErrorMessage(null, null, 1, false);
					controller.disableMicSettings();
					// All four screen statuses take the same route back to discovery. Here
					// `customAnimation` is true, so the disconnect layout and blurred image fade
					// out. In any other status only the message is hidden.
					switch (status) {
					case micActivity:
						switchToDiscovery(false, ConnectionErrorCodes.ERROR_INVALID, true, false, false, false);
						break;
					case codeEntryActivity:
						switchToDiscovery(false, ConnectionErrorCodes.ERROR_INVALID, true, false, false, false);
						break;
					case mainMenu:
						switchToDiscovery(false, ConnectionErrorCodes.ERROR_INVALID, true, false, false, false);
						break;
					case playList:
						switchToDiscovery(false, ConnectionErrorCodes.ERROR_INVALID, true, false, false, false);
						break;
					default:
						break;
					}
				}
				return true;
			}
		});

		continueButtonLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SoundEffects.select.playSound(
						MainActivityControllerActivity.this);
				Logger.Info("status", String.valueOf(status));

				hideErrorMessage(null, null, 1, false);
				disconnectVisible = false;
				controller.disableMicSettings();
				switch (status) {
				case micActivity:
					switchToDiscovery(false, ConnectionErrorCodes.ERROR_INVALID, true, false, false, false);
					break;
				case codeEntryActivity:
					switchToDiscovery(false, ConnectionErrorCodes.ERROR_INVALID, true, false, false, false);
					break;
				case mainMenu:
					switchToDiscovery(false, ConnectionErrorCodes.ERROR_INVALID, true, false, false, false);
					break;
				case playList:
					switchToDiscovery(false, ConnectionErrorCodes.ERROR_INVALID, true, false, false, false);
					break;
				default:
					break;
				}
			}
		});

		// Sizes below are fractions of the measured height or width, so the layout scales with the
		// device instead of relying on fixed dimensions.
		RelativeLayout.LayoutParams connectionLost = (RelativeLayout.LayoutParams) connectionLostMessageLayout
				.getLayoutParams();
		connectionLost.height = (int) (height * MicDimensions.connectionLostMessageHeight);

		RelativeLayout.LayoutParams errorMessageContinueLayoutLP = (RelativeLayout.LayoutParams) errorMessageContinueLayout
				.getLayoutParams();
		// The continue label takes a third of the width, for example 360 px on a 1080 px wide
		// screen.
		errorMessageContinueLayoutLP.width = width / 3;

		RelativeLayout.LayoutParams connectMessageLayoutLP = (RelativeLayout.LayoutParams) connectMessageLayout
				.getLayoutParams();
		connectMessageLayoutLP.width = width / 2;
		// The connect message is two thirds of the task bar height, i.e. height times
		// `taskBarRatio` divided by 1.5.
		connectMessageLayoutLP.height = (int) (((height) * DiscoveryDimensions.taskBarRatio) / 1.5) ;

		RelativeLayout.LayoutParams continueButtonLayoutLP = (RelativeLayout.LayoutParams) continueButtonLayout
				.getLayoutParams();
		continueButtonLayoutLP.height = (int) (height * MicDimensions.continueButtonHeight);

		int distanceBetweenItems = (int) (height * DiscoveryDimensions.distanceBetweenSearchItemsRatio);

		RelativeLayout.LayoutParams hazardSignParams = (RelativeLayout.LayoutParams) hazardSign
				.getLayoutParams();
		// The hazard sign is square, with both sides derived from height, and it sits one item
		// spacing below the top of its parent.
		hazardSignParams.height = (int) (height * MicDimensions.hazardSignSize);
		hazardSignParams.width = (int) (height * MicDimensions.hazardSignSize);
		hazardSignParams.setMargins(0, distanceBetweenItems, 0, 0);

		hazardSign.setImageDrawable(AssetLoader.getDrawable("exlamation_mark.png",
				getAssets()));

		float errorMessageHeight = height * DiscoveryDimensions.errorHazardSign
				+ (distanceBetweenItems * 3);

		RelativeLayout errorMessageExplanationLayout = (RelativeLayout) findViewById(R.id.errorMessageExplanationLayout);
		RelativeLayout.LayoutParams emeParams = (RelativeLayout.LayoutParams) errorMessageExplanationLayout
				.getLayoutParams();
		errorMessageExplanation.setPadding(0, 0, 0, 0);
		emeParams.width = (int) (width * DiscoveryDimensions.errorExplanatoryWidth);
		emeParams.height = (int) (height * DiscoveryDimensions.errorExplanatoryHeight);

		RelativeLayout bigErrorMessageLayout = (RelativeLayout) findViewById(R.id.bigErrorMessageLayout);
		RelativeLayout.LayoutParams bemParams = (RelativeLayout.LayoutParams) bigErrorMessageLayout
				.getLayoutParams();
		bigErrorMessage.setPadding(0, 0, 0, 0);
		bemParams.width = (int) (width * DiscoveryDimensions.errorExplanatoryWidth);
		bemParams.height = (int) (height * DiscoveryDimensions.bigErrorHeight);

		helpLayout = (RelativeLayout) findViewById(R.id.singStarMicHelpLayout);
		questionMarkLayout = (RelativeLayout) findViewById(R.id.questionMarkLayout);
		endScreenOverlay = (RelativeLayout) findViewById(R.id.endScreenOverlay);
		endScreenOverlayImage = (ImageView) findViewById(R.id.endScreenOverlayImage);
		overallLayout = (RelativeLayout) findViewById(R.id.overall_layout_main);
		
		// The help bar is slid with view animations, so a hardware layer lets it move without
		// redrawing its contents each frame.
		helpLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		RelativeLayout.LayoutParams helpLayoutParams = (RelativeLayout.LayoutParams) helpLayout
				.getLayoutParams();
		helpLayoutParams.height = (int) (height * DiscoveryDimensions.taskBarRatio);

		RelativeLayout.LayoutParams endScreenOverlayParams = (RelativeLayout.LayoutParams) endScreenOverlay
				.getLayoutParams();
		// The overlay is three screen widths wide. The transition image inside it is moved by
		// twice the screen width in `setTransitionAnimation` and `startAnimationProcess`.
		endScreenOverlayParams.width = width * 3;

		int questionMarkHeight = (int) (height * DiscoveryDimensions.taskBarRatio);
		RelativeLayout.LayoutParams questionMarkParams = (RelativeLayout.LayoutParams) questionMarkLayout
				.getLayoutParams();
		// The question-mark area is square (its width equals the bar height) with a quarter of
		// that height as padding on every side. For example, a 120 px bar gives 30 px padding.
		questionMarkParams.width = questionMarkHeight;


		questionMarkLayout.setPadding(questionMarkHeight / 4, questionMarkHeight / 4,
				questionMarkHeight / 4, questionMarkHeight / 4);
		
		blurAnimationScreen = new BlurAnimationScreen(MainActivityControllerActivity.this, overallLayout, this);
		

		helpButton = (ImageButton) findViewById(R.id.imageButton1);
		// Opens the help screen and finishes this activity, so returning from help starts a new
		// instance.
		helpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundEffects.select.playSound(
						MainActivityControllerActivity.this);
				goToHelpActivity(false);
			}
		});
		 
		genericLayout = (RelativeLayout) findViewById(R.id.genericError);
		errorImage = (ImageView) findViewById(R.id.errorImage);
		popUpBigErrorMessage = (AutoResizeTextView) findViewById(R.id.bigErrorMessageText);
		popUpBigErrorMessage.setTypeface(graphik_light);
		popUpBigErrorMessageLayout = (RelativeLayout) findViewById(R.id.genericBigErrorMessageLayout);
		popupErrorMessageExplanation = (AutoResizeTextView) findViewById(R.id.errorMessageExplanationText);
		popupErrorMessageExplanation.setTypeface(graphik_medium);
		popupErrorMessageExplanationLayout = (RelativeLayout) findViewById(R.id.genericErrorMessageExplanationLayout);

		// Get data that has been passed into the Intent
		Intent data = getIntent();
		// The intent extras must hold a String under "goingBack" and an Integer under "errorCode";
		// any other type fails the cast. The value "2" also swaps in the move-down/move-up enter
		// animation.
		errorCode = ConnectionErrorCodes.ERROR_INVALID;
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String goingBack = (String) bundle.getSerializable("goingBack");

				if (goingBack != null) {
					goingBackStatus = true;
					if (goingBack.equals("2")) {
						overridePendingTransition(R.anim.move_down2,
								R.anim.move_up2);
					}
				}

				Integer errorCodeVal = (Integer) bundle.getSerializable("errorCode");
				if (errorCodeVal != null) {
					errorCode = errorCodeVal.intValue();
				}
			}
		}
		// The help bar is raised above the fragment container, and hidden outright when the
		// application was last on the main menu.
		helpLayout.bringToFront();
		
		if (controller.getCurrentScreen() == Screen.MAINMENU) {
			helpLayout.setVisibility(RelativeLayout.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The orientation listener runs only while the mic screen shows. It is re-enabled here
		// after a pause and disabled again in `onStop`.
		if(this.status == ActivityStatus.micActivity){
			mOrientationListener.enable();	
		}
		// Focus goes to the root layout so key events reach this activity's `onKeyDown`.
		overallLayout.requestFocus();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mOrientationListener.disable();	
	 }


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Window geometry is reliable only once the window has focus, so sizing and the first
		// screen switch happen here, once. A content top of 0 means no status bar sits above the
		// content, so the full display height is used; otherwise the bar height is subtracted. The
		// task-bar position and both sizes go to the controller.
		if (hasFocus && firstTimeTransition) {
			firstTimeTransition = false;
			int statusBarHeight = 0;
			int resourceId = getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(
						resourceId);
			}

			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			width = size.x;

			int top = getWindow().findViewById(Window.ID_ANDROID_CONTENT)
					.getTop();
			Rect visibleFrame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

			if (top == 0) {
				height = size.y;
				controller.setTaskBarAtTop(false);
			} else {
				height = size.y - statusBarHeight;
				controller.setTaskBarAtTop(true);
			}

			controller.setWidth(width);
			controller.setHeight(height);

			// The main menu is restored only when returning to this activity while the
			// controller's last screen was the main menu. Every other case opens discovery with
			// the intent's error code and the first-run flag.
			if (goingBackStatus) {
				if (controller.getCurrentScreen() == Screen.DISCOVERY) {
					switchToDiscovery(goingBackStatus, errorCode, false, false, firstTime, false);
				} else if (controller.getCurrentScreen() == Screen.MAINMENU) {
					switchToMainMenuPage();
				} else {
					switchToDiscovery(goingBackStatus, errorCode, false, false, firstTime, false);
				}

			} else {
				switchToDiscovery(goingBackStatus, errorCode, false, false, firstTime, false);
			}
		}
	}

	/**
	 * Fragments install a detector here. With none installed, `onTouchEvent` reports touches as
	 * unhandled.
	 */
	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return (gestureDetector != null && gestureDetector.onTouchEvent(event));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Built here rather than in `onCreate` so the views exist. It receives the `height` and
		// `width` values from `onCreate` as plain ints, so the later recomputation in
		// `onWindowFocusChanged` does not reach it. `hideErrorMessage` checks it for null because
		// it can be called before this runs.
		errorMessageController = new ErrorMessageController(genericLayout,
				errorImage, errorMessageAnimationTime,
				errorMessageTransitionAnimationTime, popUpBigErrorMessage,
				popUpBigErrorMessageLayout, popupErrorMessageExplanation,
				popupErrorMessageExplanationLayout, height, width,
				genericLayout.getY(), this, null);
	}

	/**
	 * Pop-up errors are shown only on the playlist and mic screens; the call is ignored on any
	 * other status.
	 */
	public void showErrorMessage(int errorCode,
			Object objectToPassBack, ItemSetCallback itemSetCallback) {

		if (status == ActivityStatus.playList
				|| status == ActivityStatus.micActivity) {
			errorMessageController.showErrorMessage(errorCode, true,
					objectToPassBack, itemSetCallback);
		}
	}

	public void hideErrorMessage(Object objectToPassBack,
			ItemSetCallback itemSetCallback,
			int transitionTime, boolean getCatalogueCallback) {
		if (errorMessageController != null) {
			errorMessageController.removeErrorMessage(transitionTime,
					objectToPassBack, itemSetCallback, getCatalogueCallback);
		}
	}

	private void isHardwareAccelerationTurnedOn() {
		if (fragmentContainerController.isHardwareAccelerated()) {
			Logger.Info("Discovery", "help is hardware accelerated");
		} else {
			Logger.Info("Discovery", "help is not hardware accelerated");
		}
	}

	/**
	 * Clears any activities above help in the task, passes whether help should act as a first-run
	 * guide, and finishes this one, so help replaces it.
	 */
	public void goToHelpActivity(boolean firstTime) {
		Intent intent = new Intent(MainActivityControllerActivity.this,
				HelpScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("firstTime", firstTime);
		startActivity(intent);
		finish();
	}

	public void setHelpIconVisibility(int visibility) {
		helpButton.setVisibility(visibility);
	}

	/**
	 * For the four content screens, fades in the full-screen disconnect layout above everything.
	 * On the mic and code-entry screens the fragment is also told its image is now blurred.
	 * `blurredEffect` is set whatever the status.
	 */
	@Override
	public void setErrorMessageVisibility(int visibility) {
		if (this.status == ActivityStatus.micActivity
				|| this.status == ActivityStatus.codeEntryActivity
				|| this.status == ActivityStatus.mainMenu
				|| this.status == ActivityStatus.playList) {
			mainErrorMessageLayout.setVisibility(visibility);
			mainErrorMessageLayout.startAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.alpha_error_transition));
			mainErrorMessageLayout.bringToFront();
			switch (this.status) {
				case micActivity:
					micFragment.setBlurredImageAffected(true);
					break;
				case codeEntryActivity:
					this.codeEntryFragment.setBlurredImageAffected(true);
					break;
				default:
			}
		}

		this.blurredEffect = true;

	}

	/**
	 * Acts once per disconnect: `disconnectVisible` is set right away, before the posted work
	 * runs, so a repeated call is ignored until the continue button clears it. The posted work
	 * hides the help button and, when a screen bitmap can be captured, starts blurring it.
	 */
	public void setEndScreenOverlay(final Drawable drawable) {

		if (disconnectVisible == false) {
			new Throwable().printStackTrace();

			runOnUiThread(new Runnable() {
				public void run() {
					setHelpButtonToGone();
					Bitmap b = blurAnimationScreen.getScreenBitmap();
					if (b != null) {						
						blurAnimationScreen.startGetScreenThread(b, true);
					}
				}
			});

			disconnectVisible = true;
		}
	}

	/**
	 * Interrupts any running timer thread before recording the new transition state. While the
	 * state is true, the back key is ignored.
	 */
	public void setActivityInTransition(boolean transitionStatus) {

		if (transitionStatusTimer != null) {
			transitionStatusTimer.interrupt();
		}

		this.activityInTransition = transitionStatus;
	}

	/**
	 * Returns false without changing anything when code entry already shows. Otherwise it locks
	 * portrait, shows the user name in the connect message, and swaps in a new code-entry fragment
	 * on the calling thread. `removeFragment` must run before `status` is reassigned so it removes
	 * the outgoing fragment.
	 */
	public boolean switchToCodeEntry(String userName) {

		boolean result = true;

		if (status != ActivityStatus.codeEntryActivity) {

			mOrientationListener.disable(); 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			connectMessage.setText(userName);
			this.controller.setCurrentScreen(ApplicationController.Screen.PIN_ENTRY);
			
			codeEntryFragment = new CodeEntryFragment();
			codeEntryFragment.setActivity(this);
			codeEntryFragment.setUserName(userName);
			// Activity has reached transition status so reset timer
			resetTransitionStatusTimer();
			// set activityInTransition to true
			setActivityInTransition(true);
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			removeFragment(transaction);
			transaction.replace(R.id.fragment_container_controller, codeEntryFragment);
			transaction.commitAllowingStateLoss();
			this.status = ActivityStatus.codeEntryActivity;

			Logger.Info("Switch to Mic", "switchToCodeEntry return true");

			controller.setMainMenuFragment(null);

		} else {
			Logger.Info("Switch to Mic", "switchToCodeEntry return false");
			result = false;
		}

		return result;
	}

	/**
	 * Acts only while the help bar is shown. The slide-up lasts 1 ms, and when it ends the bar is
	 * hidden and `mainMenuFragment` is swapped into the container.
	 */
	public void removeHelpBar() {
		if(helpBarAvailable){
			helpButton.setVisibility(View.GONE);
			helpBarAvailable = false;
			Animation slideUpAnim = HelperViewAnimations.getSlideUpTitleBarAnimation();
			slideUpAnim.setDuration(1);
			helpLayout.startAnimation(slideUpAnim);
			slideUpAnim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					helpLayout.setVisibility(View.GONE);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					removeFragment(transaction);
					transaction.replace(R.id.fragment_container_controller, mainMenuFragment);
					transaction.commitAllowingStateLoss();
					status = ActivityStatus.mainMenu;
				}
			});
		}	

	}

	/**
	 * Posted to the UI thread so it can be called from any thread.
	 */
	public void setHelpButtonToGone() {
		runOnUiThread(new Runnable() {
			public void run() {
				helpButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Returns false when the main menu already shows. The controller is sent `NO_FUNCTIONALITY`
	 * and keeps a reference to the new fragment. The fragment swap and the status change happen in
	 * the posted runnable, so `status` still holds the old value until it runs. Here the help bar
	 * is hidden at once rather than after its slide-up ends.
	 */
	public boolean switchToMainMenuPage() {
		boolean result = true;

		if (status != ActivityStatus.mainMenu) {
			
			mOrientationListener.disable(); 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			this.controller.setCurrentScreen(ApplicationController.Screen.MAINMENU);
			mainMenuFragment = new MainMenuFragment();
			mainMenuFragment.setActivity(this);
			this.controller.sendFunctionalityMessage(ApplicationController.FunctionalitySelect.NO_FUNCTIONALITY);
			controller.setMainMenuFragment(mainMenuFragment);

			runOnUiThread(new Runnable() {
				public void run() {
					helpButton.setVisibility(View.GONE);
					hideErrorMessage(null, null, 1, false);
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					removeFragment(transaction);
					transaction.replace(
							R.id.fragment_container_controller,
							mainMenuFragment);
					transaction.commitAllowingStateLoss();
					status = ActivityStatus.mainMenu;
					if (helpBarAvailable) {
						helpBarAvailable = false;
						helpLayout.setVisibility(View.GONE);
						Animation slideUpAnim = HelperViewAnimations
								.getSlideUpTitleBarAnimation();
						helpLayout.startAnimation(slideUpAnim);
					}
					status = ActivityStatus.mainMenu;
				}
			});
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Swaps in a new playlist fragment with slide animations using `commit()`, which throws if the
	 * activity state has already been saved. It does not give the fragment this activity and does
	 * not change `status`. It returns false only while `status` is `mainMenu`.
	 */
	public boolean switchToTestPage() {
		boolean result = true;

		if (status != ActivityStatus.mainMenu) {
			PlaylistFragment playlistFragment = new PlaylistFragment();
			// Activity has reached transition status so reset timer
			resetTransitionStatusTimer();
			// set activityInTransition to true
			setActivityInTransition(true);
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			removeFragment(transaction);
			transaction.setCustomAnimations(R.anim.slide_in_frag_1,
					R.anim.slide_out_frag_1);
			transaction.replace(R.id.fragment_container_controller, playlistFragment);
			transaction.commit();

		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Returns false when the playlist already shows. The new fragment gets the controller's IP
	 * address, and the controller is sent `PLAYLIST`. If the help bar is down, the swap waits for
	 * its slide-up to end; otherwise it happens at once on the UI thread. In both cases `status`
	 * changes only then.
	 */
	public boolean switchToPlayListPage() {
		boolean result = true;

		if (status != ActivityStatus.playList) {

			mOrientationListener.disable(); 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			this.controller.setCurrentScreen(ApplicationController.Screen.PLAYLIST);
			playListFragment = new PlaylistFragment();
			playListFragment.setActivity(this);
			playListFragment.setIp(controller.getIpAddress());
			// Activity has reached transition status so reset timer
			resetTransitionStatusTimer();
			// set activityInTransition to true
			setActivityInTransition(true);
			this.controller.sendFunctionalityMessage(ApplicationController.FunctionalitySelect.PLAYLIST);

			runOnUiThread(new Runnable() {
				public void run() {
					helpButton.setVisibility(View.GONE);
					resetTransitionStatusTimer();
					setActivityInTransition(true);
					if (helpBarAvailable) {
						helpBarAvailable = false;
						Animation slideUpAnim = HelperViewAnimations
								.getSlideUpTitleBarAnimation();
						helpLayout.startAnimation(slideUpAnim);
						slideUpAnim.setAnimationListener(new AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(Animation animation) {
										helpLayout.setVisibility(View.GONE);
										FragmentTransaction transaction = getFragmentManager()
												.beginTransaction();
										removeFragment(transaction);
										transaction.replace(
												R.id.fragment_container_controller,
												playListFragment);
										transaction.commitAllowingStateLoss();
										status = ActivityStatus.playList;
									}
								});
					} else {
						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						removeFragment(transaction);
						transaction.replace(
								R.id.fragment_container_controller,
								playListFragment);
						transaction.commitAllowingStateLoss();
						status = ActivityStatus.playList;
					}
				}
			});

		} else {
			result = false;
		}

		return result;
	}

	/**
	 * No info fragment is shown; the help activity takes its place and this activity finishes.
	 */
	public boolean switchToInfo() {
		goToHelpActivity(false);
		return true;
	}

	/**
	 * Returns false when the mic screen already shows. It is the only switch that enables the
	 * orientation listener. The controller is sent `MIC` and its main-menu reference is cleared.
	 * As with the playlist, the swap waits for the help bar to slide up when it is down.
	 */
	public boolean switchToMic() {
		boolean result = true;

		if (status != ActivityStatus.micActivity) {

			// The other screens request portrait without updating surfaceRotation, so the first
			// reading here requests the orientation again.
			surfaceRotation = -1;
			mOrientationListener.enable();
			this.controller.setCurrentScreen(ApplicationController.Screen.MICROPHONE);
			if (fragmentContainerController.isHardwareAccelerated()) {
				Logger.Info("Discovery", "switchToMic is hardware accelerated");
			} else {
				Logger.Info("Discovery", "switchToMic is not hardware accelerated");
			}

			this.controller.sendFunctionalityMessage(ApplicationController.FunctionalitySelect.MIC);
			micFragment = new MicFragment();
			micFragment.setActivity(this);
			controller.setMainMenuFragment(null);

			runOnUiThread(new Runnable() {
				public void run() {
					helpButton.setVisibility(View.GONE);
					resetTransitionStatusTimer();
					setActivityInTransition(true);
					if (helpBarAvailable) {
						helpBarAvailable = false;
						Animation slideUpAnim = HelperViewAnimations
								.getSlideUpTitleBarAnimation();
						helpLayout.startAnimation(slideUpAnim);
						slideUpAnim
								.setAnimationListener(new AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(Animation animation) {
										helpLayout.setVisibility(View.GONE);
										FragmentTransaction transaction = getFragmentManager()
												.beginTransaction();
										transaction.replace(
												R.id.fragment_container_controller,
												micFragment);
										removeFragment(transaction);
										transaction.commitAllowingStateLoss();
										status = ActivityStatus.micActivity;
									}
								});
					} else {
						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						removeFragment(transaction);
						transaction.replace(
								R.id.fragment_container_controller, micFragment);
						removeFragment(transaction);
						transaction.commitAllowingStateLoss();
						status = ActivityStatus.micActivity;
					}

				}
			});

		} else {
			result = false;
		}

		return result;
	}	
	
	
	/**
	 * Clears the controller's error flag so a new instance does not inherit it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		controller.resetErrorOccured();
	}
	
	
	
	/**
	 * Handles only the back key, and only when no transition is running, no disconnect overlay
	 * shows and a screen is set. The code-entry fragment's return value is passed on, while the
	 * other fragments' back handling always reports the key as consumed. On discovery the fragment
	 * is told the app has ended, the image cache is cleared and the activity finishes. Other keys
	 * return false, keeping default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK && !activityInTransition
				&& !disconnectVisible && status != null) {
			switch (status) {
			case codeEntryActivity:
				result = this.codeEntryFragment.onKeyDown(keyCode, event);
				break;
			case micActivity:
				this.micFragment.onKeyDown(keyCode, event);
				break;
			case mainMenu:
				this.mainMenuFragment.onKeyDown(keyCode, event);
				break;
			case playList:
				this.playListFragment.onKeyDown(keyCode, event);
				break;
			case discoverActivity:
				if (discoveryFragment != null) {
					discoveryFragment.setAppEnded(true);
				}
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				removeFragment(transaction);
				ImageLoader imageLoader = controller.getImageLoader();
				if (imageLoader != null) {
					imageLoader.clearPhotoCache();
				}
				finish();
				break;

			default:
				break;
			}

		} else {
			result = false;
		}

		return result;
	}
	

	/**
	 * Adds a removal of the current status's fragment to the caller's transaction and, except for
	 * the playlist, clears its field. It reads `status`, so callers invoke it before assigning the
	 * new status. With a null status it adds nothing.
	 */
	public void removeFragment(FragmentTransaction transaction) {
		if (status != null) {
			switch (status) {
			case micActivity:
				if (micFragment != null) {
					transaction.remove(micFragment);
					micFragment = null;
				}
				break;
			case mainMenu:
				if (mainMenuFragment != null) {
					transaction.remove(mainMenuFragment);
					mainMenuFragment = null;
				}
				break;

			case playList:
				if (playListFragment != null)
					transaction.remove(playListFragment);
				break;
			case discoverActivity:

				if (discoveryFragment != null) {
					transaction.remove(discoveryFragment);
					discoveryFragment = null;
				}

				break;
			case codeEntryActivity:
				if (codeEntryFragment != null) {
					transaction.remove(codeEntryFragment);
					codeEntryFragment = null;
				}
				break;
			case info:
				if (infoFragment != null) {
					transaction.remove(infoFragment);
					infoFragment = null;
				}
				break;
			default:
				break;
			}

		}

	}



	/**
	 * Callback used by other components to close this activity.
	 */
	@Override
	public void finishActivity() {
		finish();
	}

	public void setHelpLayoutVisibility(int visibility) {
		this.helpLayout.setVisibility(visibility);
	}

	/**
	 * Screen shown in the fragment container. The `status` field holds null before any screen has
	 * been chosen.
	 */
	private enum ActivityStatus {
		micActivity, codeEntryActivity, discoverActivity, mainMenu, playList, info, noStatus
	};
	
	/**
	 * Puts the transition overlay and its image above the fragment container and any error layers.
	 */
	public void bringTransitionLayerToFront() {
		endScreenOverlay.bringToFront();
		endScreenOverlayImage.bringToFront();
	}

	
	/**
	 * Starts a screen change in phases. First it resets the pop-up error, plays the swipe sound,
	 * marks a transition and hides any pop-up. A posted runnable loads a `TransitionDrawable` into
	 * the overlay image and leaves the overlay invisible. A 1 ms animator then parks the image two
	 * widths off screen: -2160 forward or +2160 back for a 1080 px width. When the animator ends,
	 * `startAnimationProcess` runs, after the help bar slides up if it is down and the target is
	 * neither pin entry nor discovery. `color` is a colour resource id.
	 */
	public void setTransitionAnimation(final int color, final boolean forward, final Screen screen, final String userName, final boolean autoCompleteTransition) {

		errorMessageController.resetErrorMessageAnimation(true);
		SoundEffects.swipe.playSound(
				MainActivityControllerActivity.this);
		// set activityInTransition to true
		setActivityInTransition(true);
		
		hideErrorMessage(null, null, 1, false);
		
		runOnUiThread(new Runnable() {
			public void run() {
				
				
				Drawable cDrawable;
				// Forward uses the shape slanted on its right edge, backward the shape slanted on
				// its left.
				if (forward) {
					// launch transition screen frame 1				
					cDrawable = new TransitionDrawable(MainActivityControllerActivity.this, width, height, color, true);
				}else{
					cDrawable = new TransitionDrawable(MainActivityControllerActivity.this, width, height, color, false);
				}
				
				endScreenOverlay.requestLayout();
				
				endScreenOverlayImage.requestLayout();
				
				endScreenOverlayImage.setImageDrawable(cDrawable);
				endScreenOverlayImage.setDrawingCacheEnabled(true);
				endScreenOverlayImage.buildDrawingCache();
				
				endScreenOverlay.setVisibility(View.INVISIBLE);
				endScreenOverlay.bringToFront();
				endScreenOverlay.setDrawingCacheEnabled(true);
				endScreenOverlay.buildDrawingCache();
				
				endScreenOverlay.clearAnimation();
				
				endScreenOverlayImage.setVisibility(View.VISIBLE);
				endScreenOverlayImage.bringToFront();
				
				endScreenOverlayImage.setPadding(1,1,1,1);
				
				endScreenOverlayImage.refreshDrawableState();
				
			}
		});

		int directionSet;

		if (forward) {
			directionSet = -width * 2;
		} else {
			directionSet = width * 2;
		}

		endScreenOverlayImage.isHardwareAccelerated();
		
		ObjectAnimator animX = ObjectAnimator.ofFloat(endScreenOverlayImage, "x", directionSet);
		animX.setDuration(1);
		
		animX.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (helpBarAvailable && screen != ApplicationController.Screen.PIN_ENTRY && screen != ApplicationController.Screen.DISCOVERY) {
					
					helpBarAvailable = false;
					Animation slideUpAnim = HelperViewAnimations
							.getSlideUpTitleBarAnimation();
					helpLayout.startAnimation(slideUpAnim);
					slideUpAnim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							startAnimationProcess(color, forward, screen, userName, autoCompleteTransition);							
						}
					});					
					
				}else{
					startAnimationProcess(color, forward, screen, userName, autoCompleteTransition);
				}
				
				
				
			}
		});
		
		// The animator is started on the UI thread after its listener is attached, so the end
		// callback is not missed.
		runOnUiThread(new Runnable() {
			public void run() {
				animX.start();		
			}
		});	
				

	}
	
	/**
	 * Shows the overlay and slides the parked image two widths across in 400 ms: +2w forward, -2w
	 * back. The fill flags keep the end position after the animation stops. When the slide ends,
	 * the overlay takes the target colour, the image's x is set to 0 over 1 ms, and only then does
	 * the real screen switch run. For example, target `MICROPHONE` calls `switchToMic`.
	 */
	private void startAnimationProcess(final int color, final boolean forward, final Screen screen, final String userName, final boolean autoCompleteTransition) {
		
		
		endScreenOverlay.setVisibility(View.VISIBLE);
		endScreenOverlayImage.setVisibility(View.VISIBLE);
		
		int animationWidth;
		if (forward) {
			animationWidth = width * 2;
		} else {
			animationWidth = -width * 2;
		}
		
		TranslateAnimation animX = new TranslateAnimation(0, animationWidth, 0, 0);
		animX.setDuration(400);
		animX.setFillAfter(true);
		animX.setFillBefore(true);
		animX.setFillEnabled(true);
		animX.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				endScreenOverlay.setBackgroundColor(getResources().getColor(color));

				ObjectAnimator animX = ObjectAnimator.ofFloat(endScreenOverlayImage, "x", 0);
				animX.setDuration(1);
				animX.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
						
					}

					@Override
					public void onAnimationEnd(Animator animation) {

						// Only the main-menu target resets the pop-up error animation with true;
						// the other targets pass false. Unknown screens switch nothing but can
						// still complete the transition.
						switch (screen) {
						
						case PIN_ENTRY:
							errorMessageController.resetErrorMessageAnimation(false);
							switchToCodeEntry(userName);
							break;
						case MICROPHONE:
							errorMessageController.resetErrorMessageAnimation(false);
							switchToMic();
							break;
						case DISCOVERY:
							errorMessageController.resetErrorMessageAnimation(false);
							switchToDiscovery(true, ConnectionErrorCodes.ERROR_INVALID, false, false, false, true);
							break;
						case MAINMENU:
							errorMessageController.resetErrorMessageAnimation(true);
							switchToMainMenuPage();
							break;
						case PLAYLIST:
							errorMessageController.resetErrorMessageAnimation(false);
							switchToPlayListPage();
							break;
						default:
							break;
						}
						
						// When the caller asked for an automatic finish, the overlay slides away
						// right after the switch. Otherwise some other caller must call
						// `completeTransition` later.
						if (autoCompleteTransition) {
							completeTransition(screen, color, forward);							
						}	

					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});
				
				animX.start();
			}
		});
		endScreenOverlayImage.startAnimation(animX);
	}
	
	/**
	 * Reveals the new screen by loading the mirror-image shape (forward now uses the left-slanted
	 * one) and sliding it two widths on in 400 ms. When the slide starts, the overlay's colour is
	 * cleared to transparent. After a playlist transition, the playlist is refreshed once the
	 * slide ends. The listener is attached right after `startAnimation` and still receives the
	 * callbacks, because the animation begins on the next frame.
	 */
	public void completeTransition(final Screen screen, int color, boolean forward) {
		
		Drawable cDrawable;
		
		if (forward) {
			cDrawable = new TransitionDrawable(MainActivityControllerActivity.this, width, height, color, false);
		}else{
			cDrawable = new TransitionDrawable(MainActivityControllerActivity.this, width, height, color, true);
		}	
		endScreenOverlayImage.setImageDrawable(cDrawable);
		
		int animationWidth;
		if (forward) {
			animationWidth = width * 2;
		} else {
			animationWidth = -width * 2;
		}
		
		TranslateAnimation slideAnim = new TranslateAnimation(0, animationWidth, 0, 0);
		slideAnim.setDuration(400);
		slideAnim.setFillAfter(true);
		slideAnim.setFillBefore(true);
		slideAnim.setFillEnabled(true);
		endScreenOverlayImage.startAnimation(slideAnim);
		
		slideAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				endScreenOverlay.setBackgroundColor(getResources().getColor(android.R.color.transparent));	
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				if (screen == ApplicationController.Screen.PLAYLIST) {
					if (playListFragment != null) {
						playListFragment.playListRefresh();
					}
						
				}				
			}
			
		});
		
	}

	/**
	 * Interrupts the previous timer thread, if any, before starting a new one, so at most one is
	 * referenced at a time.
	 */
	private void resetTransitionStatusTimer() {

		if (transitionStatusTimer != null) {
			transitionStatusTimer.interrupt();
		}

		transitionStatusTimer = new ResetTransitionStatusTimer();
		transitionStatusTimer.start();

	}

	private class ResetTransitionStatusTimer extends Thread {

		@Override
		public void run() {
			
		}

	}

	/**
	 * Removes the blurred screenshot from the view hierarchy when the blur helper exists.
	 */
	public void removeBlurImage() {

		if (blurAnimationScreen != null) {
			blurAnimationScreen.removeBlurImageFromView();
		}
		
	}
	
	
	/**
	 * Even when it returns false because discovery already shows, it disables the orientation
	 * listener and locks portrait. On a real switch the controller's current song, error flags and
	 * network pause are reset. A new discovery fragment gets `goingBack`, `errorCode`, `firstTime`
	 * and `transitionAnimation`. `customAnimation` fades out the disconnect layout and blurred
	 * image. `swapOutAnimation` slides the fragments.
	 */
	public boolean switchToDiscovery(final boolean goingBack, int errorCode, final boolean customAnimation, final boolean swapOutAnimation, final boolean firstTime, final boolean transitionAnimation) {

		boolean result = true;
		mOrientationListener.disable();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (this.status != ActivityStatus.discoverActivity) {
			
			connectMessage.setText(getResources().getString(R.string.ID_CONNECT));
			connectMessageLayout.setVisibility(View.VISIBLE);
			controller.resetCurrentlyPlayingSong();
			this.controller.setCurrentScreen(ApplicationController.Screen.DISCOVERY);
			this.controller.setCatalogueActivityErrorOccured(false);
			this.controller.pauseNetworkReceive(false);
			controller.setMainMenuFragment(null);

			if (fragmentContainerController.isHardwareAccelerated()) {
				Logger.Info("Discovery", "switchToDiscovery is hardware accelerated");
			} else {
				Logger.Info("Discovery", "switchToDiscovery is not hardware accelerated");
			}

			runOnUiThread(new Runnable() {
				public void run() {
					// On first launch the help bar stays hidden; otherwise it is shown before the
					// fragment swap.
					if (firstTime) {
						helpLayout.setVisibility(View.GONE);
					}else{
						helpLayout.setVisibility(View.VISIBLE);
					}
				}
			});
				
			discoveryFragment = new CompanionUtilDiscoveryCallbackFragment();
			discoveryFragment.setActivity(this);
			discoveryFragment.setStartUpConfig(goingBack, errorCode, firstTime);
			discoveryFragment.setTransitionAnimation(transitionAnimation);
			controller.resetErrorOccured();		

			runOnUiThread(new Runnable() {
				public void run() {
					
					// Activity has reached transition status so reset timer
					resetTransitionStatusTimer();
					
					// This branch covers a help bar that was slid up earlier. The bar slides back
					// down after 800 ms when `swapOutAnimation` is set, or right away when
					// `errorCode` is `HIGHER_PRIORITY_MIC_INSERTED` or `ERROR_INVALID`. For any
					// other code the bar stays up and `helpBarAvailable` remains false.
					if (!helpBarAvailable) {
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						
						if(swapOutAnimation){
							transaction.setCustomAnimations(R.anim.slide_in_frag_2, R.anim.slide_out_frag_2);
						}
						
						transaction.replace(R.id.fragment_container_controller, discoveryFragment);	
						removeFragment(transaction);
						controller.resetErrorOccured();
						transaction.commitAllowingStateLoss();
						
						// The same fade animation drives both views. When it ends, both are hidden
						// and the help button and bar are shown again. This needs the blur helper
						// to return a non-null blurred view.
						if (customAnimation) {
							Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
							final View view = blurAnimationScreen.getBlurredImage();							
							mainErrorMessageLayout.startAnimation(anim);
							view.startAnimation(anim);
							anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									view.setVisibility(View.GONE);
									mainErrorMessageLayout.setVisibility(View.GONE);
									
									blurredEffect = false;
									helpButton.setEnabled(true);
									helpButton.setVisibility(ImageButton.VISIBLE);
									helpLayout.setVisibility(RelativeLayout.VISIBLE);
								}
							});
						}
						
						status = ActivityStatus.discoverActivity;
						
						if (swapOutAnimation) {
							helpButton.setEnabled(true);
							helpButton.setVisibility(ImageButton.VISIBLE);
							helpLayout.setVisibility(RelativeLayout.VISIBLE);
							
							// show help bar at top of device
							Handler handler = new Handler();
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									Animation slideDownAnim = HelperViewAnimations.getSlideDownTitleBarAnimation(true);
									helpLayout.startAnimation(slideDownAnim);
									slideDownAnim.setAnimationListener(new AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {

										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}

										@Override
										public void onAnimationEnd(Animation animation) {

										}
									});

									helpBarAvailable = true;
								}
							};
							handler.postDelayed(runnable, 800);
							
						}else if(errorCode == ConnectionErrorCodes.HIGHER_PRIORITY_MIC_INSERTED || errorCode == ConnectionErrorCodes.ERROR_INVALID){
							
							// show help bar at top of device
							Handler handler = new Handler();
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									Animation slideDownAnim = HelperViewAnimations.getSlideDownTitleBarAnimation(false);
									helpLayout.startAnimation(slideDownAnim);
									slideDownAnim.setAnimationListener(new AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
	
										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}

										@Override
										public void onAnimationEnd(Animation animation) {

										}
									});

									helpBarAvailable = true;
								}
							};
							handler.postDelayed(runnable, 0);
						}
						
						status = ActivityStatus.discoverActivity;
						blurredEffect = false;
					} else {

						// The help bar is already down here, so only the fragment swap and the
						// optional fade run. The bar is left as it is.
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						if (swapOutAnimation) {
							transaction.setCustomAnimations(R.anim.slide_in_frag_2, R.anim.slide_out_frag_2);
						}
						removeFragment(transaction);
						transaction.replace(R.id.fragment_container_controller, discoveryFragment);
						controller.resetErrorOccured();
						transaction.commitAllowingStateLoss();
						
						if (customAnimation) {
							Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
							final View view = blurAnimationScreen.getBlurredImage();
							mainErrorMessageLayout.startAnimation(anim);
							view.startAnimation(anim);
							anim.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									view.setVisibility(View.GONE);
									mainErrorMessageLayout.setVisibility(View.GONE);
									blurredEffect = false;
								}
							});
						}
						
						status = ActivityStatus.discoverActivity;
						blurredEffect = false;
					}
				}
			});

			Logger.Info("Switch to Mic", "switchToDiscovery return true");

		} else {
			Logger.Info("Switch to Mic", "switchToDiscovery return false");
			result = false;
		}

		return result;
	}

	/**
	 * 
	 * Custom Transition object to draw specific shapes.
	 * 
	 */
	public class TransitionDrawable extends Drawable {

		private Context context;
		private int screenWidth, screenHeight, colorId;
		private Path path;
		private Paint paint;
		private boolean right;

		/**
		 * Holds a filled four-sided shape spanning twice the screen width, used as the sliding
		 * wipe. `colorId` is a colour resource resolved on every draw. Alpha and colour-filter
		 * requests are ignored, and opacity is reported as unknown.
		 */
		public TransitionDrawable(Context context, int width, int height,
				int colorId, boolean right) {
			this.context = context;
			this.screenWidth = width;
			this.screenHeight = height;
			this.colorId = colorId;
			this.right = right;

			path = new Path();

			// The left-slanted shape runs from (-w, h) to (w, h), up to (w, 0), back to (0, 0) and
			// closes. For w=1080 the bottom edge spans -1080..1080 and the top edge 0..1080, so
			// the left part of the shape lies left of 0.
			if (right == false) {
				
				path.moveTo(-width, height);
				path.lineTo(width, height);
				path.lineTo(width, 0);
				path.lineTo(0, 0);
				path.lineTo(-width, height);
				
			} else {

				// The right-slanted shape has a top edge from 0 to 2w and a bottom edge from 0 to
				// w. For w=1080, the top spans 0..2160 and the bottom 0..1080, so the slant runs
				// down from (2160, 0) to (1080, h).
				path.moveTo(0, 0);
				path.lineTo(width * 2, 0);
				path.lineTo(width, height);
				path.lineTo(0, height);
				path.lineTo(0, 0);

			}

			paint = new Paint();

		}

		@Override
		public void draw(Canvas canvas) {
			// The paint keeps its default fill style, so the path is drawn filled and the stroke
			// width does not change the result.
			paint.setColor(context.getResources().getColor(colorId));
			paint.setStrokeWidth(3);
			canvas.drawPath(path, paint);
		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter cf) {

		}

		@Override
		public int getOpacity() {
			// Reports unknown opacity because the shape covers only part of the bounds.
			return PixelFormat.UNKNOWN;
		}
	}

}
