/*
 * Builds one page of a five-page help pager, picked by the page-number argument, and sizes its
 * text and images as fractions of the screen's width and height. Static create() makes fragments
 * with their arguments until the static stop flag is set, and from then on hands back the last one
 * it made. onCreate reads the arguments and loads two typefaces. onCreateView lays out the chosen
 * page and stores its views and animations in fields. startFragmentAnimations later plays those
 * animations once, on the UI thread, after a delay. destroyItems cancels the animations and drops
 * the stored references.
 */
package com.draratro.singstar.help;

import android.animation.AnimatorSet;
import android.app.Fragment;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralverio.companionutil.DiscoveryDimensions;
import com.draratro.singstar.AutoResizeTextView;
import com.draratro.singstar.HelpScreenActivity;
import com.draratro.singstar.R;
import com.draratro.singstar.SoundEffects;
import com.draratro.singstar.mic.AssetLoader;

/**
 * One instance serves one page; which fields are filled depends on which setPage method ran for
 * that page.
 */
public class HelpScreenFragment extends Fragment {

	// constants 
	public static final String ARG_PAGE = "page";
	/**
	 * Bundle key for the vertical page value that setPage4 passes to the wifi animation set.
	 */
	public static final String Y_PAGE = "Y_PAGE";
	
	// animation variables 
	private boolean page0AnimationSet = false;
	/**
	 * Each flag is set by one branch of startFragmentAnimations once that branch has started its
	 * animation, so a second call on the same instance does not restart it.
	 */
	private boolean page1AnimationSet = false;
	private boolean page2AnimationSet = false;
	private boolean page3AnimationSet = false;
	private boolean page4AnimationSet = false;
	/**
	 * When true at onCreateView time, the setPage methods start their animations straight away
	 * instead of waiting for the host to call startFragmentAnimations.
	 */
	private boolean fragmentAlreadyExists = false;
	/**
	 * Lets only the first startFragmentAnimations call after a page is built schedule any work;
	 * every setPage method resets it to false.
	 */
	private boolean animationAlreadyDone = false;
	/**
	 * The constructor sets this to true, so every instance passes this half of the check in
	 * startFragmentAnimations.
	 */
	private boolean activityCreated = false;
	
	// layout variable
	private int width;
	private int height; 
	
	
	// variables for animations 
	private Animation anim;
	private AnimatorSet animSet;					
	
	/**
	 * Static, so it holds the layout of whichever instance most recently built page number 3, and
	 * clearing it in any instance clears it for all.
	 */
	private static RelativeLayout wifiLayout;
	private ImageView imageCenter;
	private ImageView wifiSymbol;
	private static HelpScreenFragment previousFragment = null;	// returned by create() once fragment creation is stopped
	private int pageY;		// vertical page value passed to the wifi AnimatorSet
	/**
	 * Read from the arguments in onCreate; values 0 to 4 pick the layout in onCreateView and the
	 * branch in startFragmentAnimations.
	 */
	private int mPageNumber;
	/**
	 * Public and static: once true, every later create() call returns previousFragment instead of
	 * building a new fragment.
	 */
	public static boolean stopFragmentCreation = false;
	private EasyTracker easyTracker;
	private AutoResizeTextView continueButton;
	
	// holds the views and animations of the network page
	
	private class FourthPage {
		/**
		 * The icon fields hold the RelativeLayouts that wrap the mic and controller images, so
		 * making a layout visible reveals its whole icon block.
		 */
		public RelativeLayout controllerIcon;
		public ImageView wifiSymbol;
		public RelativeLayout micIcon;
		public Animation controllerAnimation;
		public Animation micAnimation;
		
		/**
		 * The constructor takes micAnimation before controllerAnimation, which is the reverse of
		 * the field order, so callers must pass the animations in that order.
		 */
		public FourthPage(RelativeLayout controllerIcon, ImageView wifiSymbol, RelativeLayout micIcon, Animation micAnimation,
				Animation controllerAnimation) {
			super();
			this.controllerIcon = controllerIcon;
			this.wifiSymbol = wifiSymbol;
			this.micIcon = micIcon;
			this.controllerAnimation = controllerAnimation;
			this.micAnimation = micAnimation;
		}
		
	}
	
	
	
	/**
	 * Set only by setPage3, which builds page number 2; startFragmentAnimations skips that page
	 * while this is null.
	 */
	private FourthPage fourthPage;
	/**
	 * Supplied by the host through setActivity. While it is null, startFragmentAnimations
	 * schedules nothing, and setPage5 leaves the last page's text and button unconfigured.
	 */
	private HelpScreenActivity activity;
	
	
	/** "GRAPHIK LIGHT" font variable */
	private Typeface graphik_light = null;
	private Typeface graphik_medium = null;
	private AssetManager assetManager = null;
	
	public HelpScreenFragment() {
		super();
		activityCreated = true;
	}
	
	
	/**
	 * With the stop flag false, create(3, y) returns a new fragment whose arguments hold 3 and y,
	 * and records it as previousFragment. With the flag true, both parameters are ignored and the
	 * recorded fragment comes back, which is null if none was made yet or destroy() has run.
	 */
	public static HelpScreenFragment create(int pageNumber, int pageNumberHeight) {
		HelpScreenFragment fragment;
		if(!stopFragmentCreation) {
			fragment = new HelpScreenFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_PAGE, pageNumber);
			args.putInt(Y_PAGE, pageNumberHeight);
			fragment.setArguments(args);
			previousFragment = fragment;
		}
		else {
			fragment = previousFragment;
		}
		
		return fragment;
	
	}
	
	/**
	 * Clears the static reference, so a later create() with the stop flag set returns null.
	 */
	public static void destroy() {
		previousFragment = null;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	/** clears the views, typefaces and animations held by this fragment */
	public void destroyItems() {
		// Drops the views, typefaces and asset manager. Clearing the wifi symbol backgrounds also
		// releases their frame-animation drawables.
		assetManager = null;
		imageCenter = null;
		if (wifiSymbol != null) {
			wifiSymbol.setBackground(null);
			wifiSymbol = null;
		}
		wifiLayout = null;
		graphik_light = null;
		graphik_medium = null;
		if (fourthPage != null){
				
			fourthPage.controllerIcon = null;
			// Every FourthPage field is used here, so this assumes setPage3 filled them all;
			// fourthPage is nulled at the end, so a second call skips this block.
			fourthPage.wifiSymbol.setBackground(null);
			fourthPage.wifiSymbol = null;
			fourthPage.controllerAnimation = null;
			fourthPage.micAnimation.setAnimationListener(null);
			fourthPage.micAnimation = null;
			fourthPage = null;
		}
		
		// The set is cancelled before the reference is dropped so that it stops moving the layout.
		if (animSet != null) {
			animSet.cancel();
			animSet.addListener(null);
			animSet = null;
		}
		
		if (anim != null) {
			anim.setAnimationListener(null);
			anim.cancel();
			anim = null;
		}
		// The listener is removed, but continueButton itself is kept.
		if (continueButton != null) {
			continueButton.setOnTouchListener(null);
		}
		
		
	}
	
	
	/**
	 * Takes effect only if called before onCreateView, because that is where the setPage methods
	 * read this flag.
	 */
	public void setFragmentAlreadyExists(boolean status) {
		fragmentAlreadyExists = status;
	}
	
	/**
	 * An instance method that sets the static flag, so it changes the behaviour of create() for
	 * every later caller.
	 */
	public void stopFragmentCreation() {
		stopFragmentCreation = true;
	}
	
	
	public void setActivity(HelpScreenActivity activity) {
		this.activity = activity;
	}
	
	public void setTracker(EasyTracker easyTracker) {
		this.easyTracker = easyTracker;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Needs the arguments that create() sets; a fragment made another way has no bundle to
        // read.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        pageY = getArguments().getInt(Y_PAGE);
        assetManager = getActivity().getAssets();
        // Both faces are loaded here, before onCreateView, because every setPage method applies
        // them to its text views.
        graphik_light = Typeface.createFromAsset(assetManager, "fonts/Graphik_Light.otf");
        graphik_medium = Typeface.createFromAsset(assetManager, "fonts/Graphik_Medium.otf");
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = null;
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		
		// These locals hide the fields of the same names, so the page sizes are computed from the
		// current display metrics on each call.
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		
		// Determine status bar height, if any
		int statusBarHeight = 0;
		// The platform's status_bar_height dimension is looked up by name; getIdentifier returns 0
		// when it is absent, and then no height is subtracted.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
		        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		
		// Calculate height of the app's view
		height = height - statusBarHeight;
		
		
		// Page numbers 0 and 1 share one layout, 2 uses the page_3 layout through setPage3, 3 uses
		// the page_2 layout through setPage4, and 4 uses setPage5. Any other number leaves
		// rootView null.
		switch(mPageNumber) {
			case 0: rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page_0_1, container, false);
					setPage1(rootView,width, height, metrics);
					placeViewAboveMain(rootView);
				break;
			case 1: rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page_0_1, container, false);
					setPage2(rootView,width, height, metrics);
					placeViewAboveMain(rootView);
					break;
			case 2: rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page_3, container, false);
					setPage3(rootView, width, height, metrics);
					placeViewAboveMain(rootView);
					break;
			case 3: rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page_2, container, false);
					setPage4(rootView, width, height, metrics);
					placeViewAboveMain(rootView);
					break;	
			case 4: rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page_4, container, false);
					setPage5(rootView, width, height, metrics);
					break;
		
		}
		
		return rootView;
	}


	private void placeViewAboveMain(View v ) {
	}
	
	/** public void startFragmentAnimations(boolean) -- starts the animations of the current page, after 1 ms if the fragmentIsImmediate flag is set (true),
	 *  otherwise after 700 ms
	 */
	
	public void startFragmentAnimations(final boolean fragmentIsImmediate) {
		int millis = fragmentIsImmediate ? 1 : 700;
		// animationAlreadyDone is set before activity is checked, so a call made while activity is
		// null still uses up this page's one run until a setPage method resets the flag.
		if(!animationAlreadyDone && activityCreated){
			animationAlreadyDone = true;
			
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The Handler is created inside the runnable that runs on the UI thread,
						// so it binds to the main looper and the delayed work runs there too.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// mPageNumber is read when the delay ends; page number 4 has
									// no branch and so no animation.
									switch(mPageNumber) {
										case 0: if (imageCenter !=null && anim != null) {
												if (!page0AnimationSet)  {
													// The setPage methods hide the image with alpha 0,
													// so it is shown only once its animation begins.
													imageCenter.setAlpha(1.0f);
													imageCenter.startAnimation(anim);
													anim.start();
													page0AnimationSet = true;
													
												}
											}
											break;
										case 1: if (imageCenter != null && anim != null) {
												if (!page1AnimationSet) {
													imageCenter.setAlpha(1.0f);
													imageCenter.startAnimation(anim);
													anim.start();
													page1AnimationSet = true;
												}
											}
											break;
										case 2: if (fourthPage != null) {
												if (!page3AnimationSet)  {
													page3AnimationSet = true;
													fourthPage.wifiSymbol.setVisibility(View.VISIBLE);
													// The cast assumes the layout gives the wifi symbol
													// an AnimationDrawable background.
													AnimationDrawable frameAnimation = (AnimationDrawable) fourthPage.wifiSymbol.getBackground();
													frameAnimation.start();
													// Timeline with the 700 ms delay: the wifi frames
													// start at 700 ms, the mic block appears 1000 ms
													// later, and the controller block starts when the
													// mic animation ends. In the immediate case both
													// blocks start together with no chaining.
													if (!fragmentIsImmediate) {
														Handler h = new Handler();
														h.postDelayed(new Runnable() {
															@Override
															public void run() {
																// activity is checked again because this runs a
																// second later, after the first check.
																if (activity != null) {
																	activity.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			fourthPage.micIcon.setVisibility(View.VISIBLE);
																			fourthPage.micIcon.startAnimation(fourthPage.micAnimation);
																			
																			
																			// The listener is attached just after
																			// startAnimation, and its end callback is what
																			// reveals and animates the controller block.
																			fourthPage.micAnimation.setAnimationListener(new Animation.AnimationListener() {
																					@Override
																					public void onAnimationStart(Animation animation) {
																					}
																
																				@Override
																				public void onAnimationRepeat(Animation animation) {
																				}
																
																				@Override
																				public void onAnimationEnd(Animation animation) {
																					fourthPage.controllerIcon.setVisibility(View.VISIBLE);
																					fourthPage.controllerIcon.startAnimation(fourthPage.controllerAnimation);		
																				}
																			});
																		}
																	});
																}
															}
														}, 1000);
													
													}
													else {
														fourthPage.micIcon.setVisibility(View.VISIBLE);
														fourthPage.micIcon.startAnimation(fourthPage.micAnimation);
														fourthPage.controllerIcon.setVisibility(View.VISIBLE);
														fourthPage.controllerIcon.startAnimation(fourthPage.controllerAnimation);
													
													}
												}
											}
										
											break;
										
										// Page number 3 makes the empty wifi box visible, plays
										// the AnimatorSet built with pageY on the wifi layout, and
										// starts the wifi frame animation.
										case 3: if (animSet != null) {
												if (!page2AnimationSet) {
													imageCenter.setAlpha(1.0f);
													animSet.start();
													AnimationDrawable frameAnimation = (AnimationDrawable) wifiSymbol.getBackground();
													frameAnimation.start();
													page2AnimationSet = true;
												}
											}
											break;
							
									}
								}
							}, millis);
						
					}
				});
				
			}

		}
	}
	
	/**
	 * Builds page number 0: two text views and a mic image, each sized as a fraction of the usable
	 * screen.
	 */
	private void setPage1(View  view ,int widthInPixels, int heightInPixels, DisplayMetrics metrics) {
		String majorText = getString(R.string.ID_HELP_USE_DEVICE_AS_MIC);
		TextView minorText  = (TextView) view.findViewById(android.R.id.text2);
		String minor = getString(R.string.ID_HELP_MUST_HAVE_MICROPHONE);
		
		// padding for main text
		int paddingHorizontal = (int) (HelperScreenDimensionRatios.paddingBetweenLogoAndStartOfScreen*widthInPixels);
		
		TextView mainText = (TextView) view.findViewById(android.R.id.text1);
		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) mainText.getLayoutParams();
		// The same horizontal margin, the ratio times the width cut to an int, goes on both sides
		// of each text view.
		textParams.setMargins(paddingHorizontal, 0, paddingHorizontal, 0);
		textParams.height = (int) (HelperScreenDimensionRatios.heightOfText1Page0 * heightInPixels);
		textParams.width = widthInPixels;
		mainText.setTypeface(graphik_light);
		mainText.setText(majorText);
		
		// padding for minor text
		RelativeLayout.LayoutParams minorTextParams = (RelativeLayout.LayoutParams) minorText.getLayoutParams();
		minorTextParams.setMargins(paddingHorizontal, 0, paddingHorizontal, 0);
		minorTextParams.height = (int) (HelperScreenDimensionRatios.heightOfText2Page0 * heightInPixels);
		minorTextParams.width = widthInPixels;
		minorText.setTypeface(graphik_medium);
		minorText.setText(minor);
		
		// padding for image 
		int imageWidth = (int) (widthInPixels * HelperScreenDimensionRatios.widthOfMicImage);
		int imageHeight = (int) (heightInPixels * HelperScreenDimensionRatios.heightOfMicImage);
		
		imageCenter = (ImageView) view.findViewById(R.id.imageCenter);
		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageCenter.getLayoutParams();
		imageParams.width = imageWidth;
		imageParams.height = imageHeight;
		imageCenter.setLayoutParams(imageParams);
		imageCenter.setImageDrawable(AssetLoader.getDrawable("help_bouncing_mic.png", assetManager));
		// The image is hidden here; startFragmentAnimations sets its alpha back to 1.
		imageCenter.setAlpha(0.0f);
		
		// initialize the animation variables so we can use them in startFragmentAnimations 
		animationAlreadyDone = false;
		if (!fragmentAlreadyExists) {
			anim = HelperViewAnimations.getFirstScreenBouncingMicAnimation(metrics, imageCenter, true, fragmentAlreadyExists);
		}
		else {
			anim = HelperViewAnimations.getFirstScreenBouncingMicAnimation(metrics, imageCenter, true, fragmentAlreadyExists);
			startFragmentAnimations(true);
		}
		
	}
	
	/**
	 * Builds page number 1. It has the same structure as page 0, but shows the controller image
	 * and makes the main text twice as tall.
	 */
	private void setPage2(View  view,int dimenWidth, int dimenHeight, DisplayMetrics metrics) {
		String majorText = getString(R.string.ID_HELP_NEED_SYSTEM);
		TextView minorText  = (TextView) view.findViewById(android.R.id.text2);
		String minor = getString(R.string.ID_HELP_AVAILABLE_ON);
		
		// padding for main text
		int paddingHorizontal = (int) (HelperScreenDimensionRatios.paddingBetweenLogoAndStartOfScreen*dimenWidth);
		
		TextView mainText = (TextView) view.findViewById(android.R.id.text1);
		mainText.setTypeface(graphik_light);
		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) mainText.getLayoutParams();
		textParams.setMargins(paddingHorizontal, 0, paddingHorizontal, 0);
		textParams.height = (int) ((HelperScreenDimensionRatios.heightOfText1Page0 * dimenHeight)*2);
		textParams.width = dimenWidth;		
		mainText.setText(majorText);
		
		// padding for minor text
		RelativeLayout.LayoutParams minorTextParams = (RelativeLayout.LayoutParams) minorText.getLayoutParams();
		minorTextParams.setMargins(paddingHorizontal, 0, paddingHorizontal, 0);
		minorTextParams.height = (int) (HelperScreenDimensionRatios.heightOfText2Page0 * dimenHeight);
		minorTextParams.width = dimenWidth;
		minorText.setTypeface(graphik_medium);
		minorText.setText(minor);
		
		int imageWidth = (int) (dimenWidth * HelperScreenDimensionRatios.widthOfController);
		int imageHeight = (int) (dimenHeight * HelperScreenDimensionRatios.heightOfController);
		
		RelativeLayout.LayoutParams printLayout = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		printLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		// padding for image 
		imageCenter = (ImageView) view.findViewById(R.id.imageCenter);
		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageCenter.getLayoutParams();
		imageParams.width = imageWidth;
		imageParams.height = imageHeight;
		imageCenter.setLayoutParams(imageParams);
		imageCenter.setImageDrawable(AssetLoader.getDrawable("temp-controller.png", assetManager));
		imageCenter.setAlpha(0.0f);
		
		// animations
		animationAlreadyDone = false;
		if (!fragmentAlreadyExists) {
			anim = HelperViewAnimations.getSecondScreenBouncingControllerAnimation(metrics, imageCenter, false, fragmentAlreadyExists);
		}
		else {
			anim = HelperViewAnimations.getSecondScreenBouncingControllerAnimation(metrics, imageCenter, false, fragmentAlreadyExists);
			startFragmentAnimations(true);
		}
	}
	/**
	 * Builds page number 2: a wifi symbol between a mic icon and a controller icon, all hidden
	 * until startFragmentAnimations reveals them.
	 */
	private void setPage3(View  view,int dimenWidth, int dimenHeight, DisplayMetrics metrics) {
		String majorText = getString(R.string.ID_BOTH_DEVICES_NETWORK);
		
		// The first icon we will animate
		ImageView wifiSymbols = (ImageView) view.findViewById(R.id.wifiSymbols);
		RelativeLayout wifiSymbolsLayout = (RelativeLayout) view.findViewById(R.id.wifiSymbolLayout);
		
		ImageView micIcon = (ImageView) view.findViewById(R.id.micIcon);
		RelativeLayout micIconLayout = (RelativeLayout) view.findViewById(R.id.micIconLayout);
		
		
		ImageView controllerIcon = (ImageView) view.findViewById(R.id.controllerIcon);
		RelativeLayout controllerIconLayout = (RelativeLayout) view.findViewById(R.id.contollerIconLayout);
		
		// INVISIBLE rather than GONE keeps the space of the icon blocks, so the layout does not
		// shift when they appear.
		micIconLayout.setVisibility(View.INVISIBLE);
		controllerIconLayout.setVisibility(View.INVISIBLE);
		controllerIcon.setImageDrawable(AssetLoader.getDrawable("temp-controller.png", assetManager));
		micIcon.setImageDrawable(AssetLoader.getDrawable("help_bouncing_mic.png", assetManager));
		
		// padding for image 
		RelativeLayout.LayoutParams wifiLayoutParams = (RelativeLayout.LayoutParams) wifiSymbols.getLayoutParams();
		// Both of the large wifi symbol's dimensions scale with the screen width, which keeps its
		// shape the same whatever the height.
		wifiLayoutParams.height = (int) (dimenWidth * HelperScreenDimensionRatios.wifiLargeHeight);
		wifiLayoutParams.width = (int) (dimenWidth * HelperScreenDimensionRatios.wifiLargeWidth);
		
		int imageWidth = (int) (dimenWidth * HelperScreenDimensionRatios.widthOfController);
		int imageHeight = (int) (dimenHeight * HelperScreenDimensionRatios.heightOfController);
		
		RelativeLayout.LayoutParams controllerParams = (RelativeLayout.LayoutParams) controllerIcon.getLayoutParams();
		controllerParams.width = imageWidth;
		controllerParams.height = imageHeight;
		controllerIcon.setLayoutParams(controllerParams);
		
		
		
		imageWidth = (int) (dimenWidth * HelperScreenDimensionRatios.widthOfMicImage);
		imageHeight = (int) (dimenHeight * HelperScreenDimensionRatios.heightOfMicImage);
		
		// second is for microphone
		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) micIcon.getLayoutParams();
		imageParams.width = imageWidth;
		imageParams.height = imageHeight;
		
		
		RelativeLayout.LayoutParams wifiSymbolLayoutParams = (RelativeLayout.LayoutParams) wifiSymbolsLayout.getLayoutParams();
		wifiSymbolLayoutParams.height = (int) (dimenHeight * HelperScreenDimensionRatios.heightOfMicImage);
		wifiSymbolLayoutParams.setMargins((int) (dimenWidth * HelperScreenDimensionRatios.spaceBetweenImagesThirdScreen), 0, (int) (dimenWidth * HelperScreenDimensionRatios.spaceBetweenImagesThirdScreen), 0);
		
		wifiSymbols.setVisibility(View.INVISIBLE);		
		// Bottom padding is 8.5% of the usable height; at 1845 pixels that is 156.825, cast down
		// to 156.
		wifiSymbolsLayout.setPadding(0, 0, 0, (int) (0.085f * dimenHeight));

		int paddingHorizontal = (int) (HelperScreenDimensionRatios.paddingBetweenLogoAndStartOfScreen*dimenWidth);
		TextView mainText = (TextView) view.findViewById(android.R.id.text1);
		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) mainText.getLayoutParams();
		// Unlike the other pages, the main text here gets only a left margin.
		textParams.setMargins(paddingHorizontal, 0, 0, 0);
		textParams.height = (int) (HelperScreenDimensionRatios.heightOfText1Page0 * dimenHeight *2);
		textParams.width = dimenWidth;
		mainText.setTypeface(graphik_light);
		mainText.setText(majorText);
		
		animationAlreadyDone = false;
		// animations 
		if (!fragmentAlreadyExists) {
			Animation micAnim = HelperViewAnimations.getFirstScreenBouncingMicAnimation(metrics, controllerIcon, true, fragmentAlreadyExists);
			Animation controlAnim = HelperViewAnimations.getSecondScreenBouncingControllerAnimation(metrics, micIcon, false, fragmentAlreadyExists);
			// The icon layouts, the wifi symbol and both animations are kept in fourthPage, since
			// startFragmentAnimations reaches this page's views only through that object.
			fourthPage = new FourthPage(controllerIconLayout, wifiSymbols, micIconLayout, micAnim, controlAnim);
		}
		else {
			Animation micAnim = HelperViewAnimations.getFirstScreenBouncingMicAnimation(metrics, controllerIcon, true, fragmentAlreadyExists);
			Animation controlAnim = HelperViewAnimations.getSecondScreenBouncingControllerAnimation(metrics, micIcon, false, fragmentAlreadyExists);
			fourthPage = new FourthPage(controllerIconLayout, wifiSymbols, micIconLayout, micAnim, controlAnim);
			startFragmentAnimations(true);
		}
	}
	
	/**
	 * Builds page number 3: main text plus an empty wifi box with a wifi symbol centred vertically
	 * inside an animated layout.
	 */
	private void setPage4(View  view,int dimenWidth, int dimenHeight, DisplayMetrics metrics) {
		String majorText = getString(R.string.ID_HELP_APP_WILL_AUTO_SEARCH);
		getString(R.string.ID_HELP_AVAILABLE_ON);
		
		// padding for main text
		int paddingHorizontal = (int) (HelperScreenDimensionRatios.paddingBetweenLogoAndStartOfScreen*dimenWidth);
		
		TextView mainText = (TextView) view.findViewById(android.R.id.text1);
		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) mainText.getLayoutParams();
		textParams.setMargins(paddingHorizontal, 0, paddingHorizontal, 0);
		textParams.height = (int) ((HelperScreenDimensionRatios.heightOfText1Page0 * dimenHeight)*2);
		textParams.width = dimenWidth;
		mainText.setTypeface(graphik_light);
		mainText.setText(majorText);
		
		// padding for image 
		int imageWidth = (int) (dimenWidth * HelperScreenDimensionRatios.widthOfMicImage);
		int imageHeight = (int) (dimenHeight * HelperScreenDimensionRatios.heightOfMicImage);
		
		imageCenter = (ImageView) view.findViewById(R.id.imageCenter);
		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageCenter.getLayoutParams();
		imageParams.width = imageWidth;
		imageParams.height = imageHeight;
		imageCenter.setAlpha(0.0f);

		imageCenter.setImageDrawable(AssetLoader.getDrawable("empty_wifi_box.png", assetManager));

		wifiSymbol = (ImageView) view.findViewById(R.id.wifiSymbols);
		RelativeLayout.LayoutParams wifiParams = (RelativeLayout.LayoutParams) wifiSymbol.getLayoutParams();
		wifiParams.height = (int) (dimenHeight * HelperScreenDimensionRatios.wifiHeight);
		wifiParams.width = (int) (dimenWidth * HelperScreenDimensionRatios.wifiWidth);			
		wifiParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		wifiLayout = (RelativeLayout) view.findViewById(R.id.animationLayout);
		// The wifi layout starts fully transparent, and the AnimatorSet built from it and pageY is
		// stored in animSet.
		wifiLayout.setAlpha(0);
		
		
		animationAlreadyDone = false;
		if (!fragmentAlreadyExists) {
			animSet = HelperViewAnimations.getThirdScreenBouncingWifiAnimation(metrics, wifiLayout, pageY, fragmentAlreadyExists);

		}
		else {
			animSet = HelperViewAnimations.getThirdScreenBouncingWifiAnimation(metrics, wifiLayout, pageY, fragmentAlreadyExists);
			startFragmentAnimations(true);
		}
		
	
	}
	
	
	/**
	 * Builds the last page: a message with an inserted link, a second linked line and a continue
	 * button. All of it depends on activity being set first.
	 */
	private void setPage5(View  view,int dimenWidth, int dimenHeight, DisplayMetrics metrics) {
		if (activity != null) {
			String majorText = activity.getString(R.string.ID_HELP_CHECK_OUT_SINGSTAR_COM);
			String minor = activity.getString(R.string.ID_VIEW_PRIVACY_POLICY);
			// The font tag is rendered by Html.fromHtml, which colours the second line.
			minor = "<font color='#28937f'>" + minor + "</font>";
			String part1 = "";
			String part2 = "";
			
			// split drops trailing empty strings, so for "Go to <marker> now" the halves "Go to "
			// and " now" surround the link, while a message that ends with the marker, or lacks
			// it, gets the link appended. Three or more pieces leave the message unchanged.
			String[] value = majorText.split("SingStar.com");
			String htmlTagHref = "<a href='http://www.karaoke-site.example'>karaoke-site.example</a>";
			if (value.length == 2) {
				part1 = value[0];
				part2 = value[1];
				majorText = part1 + htmlTagHref + part2;
			}
			else if (value.length == 1) {
				part1 = value[0];
				majorText = part1 + htmlTagHref;
			}
			
			final AutoResizeTextView text = (AutoResizeTextView) view.findViewById(android.R.id.text1);
			final AutoResizeTextView text2 = (AutoResizeTextView) view.findViewById(android.R.id.text2);
			final RelativeLayout continueButtonLayout = (RelativeLayout) view.findViewById(R.id.continueButtonLayout);
			continueButton = (AutoResizeTextView) view.findViewById(R.id.continueButton);
			continueButton.setTypeface(graphik_medium);
			
			int paddingHorizontal = (int) (HelperScreenDimensionRatios.paddingBetweenLogoAndStartOfScreen*dimenWidth);
			RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) text.getLayoutParams();
			// The bottom margin of the main text is the gap between the text items on this page,
			// as a fraction of the height.
			textParams.setMargins(paddingHorizontal, 0, paddingHorizontal, (int) (HelperScreenDimensionRatios.spaceBetweenTextItemsFifthPage * dimenHeight));
			textParams.height = (int) (HelperScreenDimensionRatios.heightOfText1Page0 * dimenHeight);
			textParams.width = dimenWidth;
			
			RelativeLayout.LayoutParams text2Params = (RelativeLayout.LayoutParams) text2.getLayoutParams();
			text2Params.setMargins(paddingHorizontal, 0, paddingHorizontal, 0);
			// The second line is a third as tall as the main text.
			text2Params.height = (int) ((HelperScreenDimensionRatios.heightOfText1Page0 * dimenHeight/3));
			text2Params.width = dimenWidth;
			
			int spaceAbove =  (int) (HelperScreenDimensionRatios.fifthPageSpacingToButton * dimenHeight);
			// Horizontal padding is one fifth of the width, and vertical padding is one fifth of
			// the button height that is derived from the height.
			continueButton.setPadding(dimenWidth/5, (int) (DiscoveryDimensions.tryAgainButton*dimenHeight/5), dimenWidth/5, (int) (DiscoveryDimensions.tryAgainButton*dimenHeight/5));
			RelativeLayout.LayoutParams continueButtonParams = (RelativeLayout.LayoutParams) continueButtonLayout.getLayoutParams();		
			// The top margin is spaceAbove less the gap already under the main text, and the
			// bottom margin is the full spaceAbove.
			continueButtonParams.setMargins(0, spaceAbove - (int) (HelperScreenDimensionRatios.spaceBetweenTextItemsFifthPage * dimenHeight), 0, spaceAbove);
			continueButtonParams.height = Math.round(DiscoveryDimensions.tryAgainButton*dimenHeight);

			// Html.fromHtml turns the anchor into a URLSpan, and LinkMovementMethod makes that
			// span respond to taps.
			text.setText(Html.fromHtml(majorText));
			text.setMovementMethod(LinkMovementMethod.getInstance());
			
			// to make the link clickable 
			this.replaceUrlSpan(text);
			
			text2.setText(Html.fromHtml(minor));
			text.setTypeface(graphik_light);
			text2.setMovementMethod(LinkMovementMethod.getInstance());
			text2.setTypeface(graphik_medium);
			this.replaceUrlSpan(text2);
			// Each of these passes reads the URLSpan-typed spans present on the text at that
			// moment and rewrites them in place.
			removeUnderlines((Spannable) text2.getText());
			
			// to remove underline from link so the default highlight isn't shown 
			removeUnderlines((Spannable) text.getText());
			// DOWN shows the pressed colour and CANCEL restores the normal one. UP, while the
			// fragment is still attached, plays the select sound, restores the colour, sends a
			// tutorial-completed analytics event and asks the host activity to go back to
			// discovery. Returning true consumes every event, so the view keeps receiving the rest
			// of the gesture.
			continueButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction()== MotionEvent.ACTION_DOWN) {
						continueButtonLayout.setBackgroundColor(getResources().getColor(R.color.singstarMicColorPressed));
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (getActivity() != null) {
							SoundEffects.select.playSound(getActivity());
							continueButtonLayout.setBackgroundColor(getResources().getColor(R.color.singstarMicColor));
							easyTracker.send(MapBuilder.createEvent("UserAction", "CompleteTutorial", null, null).build());
							activity.goBackToDiscovery();
						}
					}
					if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						continueButtonLayout.setBackgroundColor(getResources().getColor(R.color.singstarMicColor));
					}
					return true;
				}
			});
		}
	
	}
	

	  /**
     * Replace the URLSpans at runtime with DefensiveURLSpans
     * 
     * @param text The TextView to modify
     */
    private void replaceUrlSpan(TextView text)
    {
        // The cast relies on the view holding a SpannableString, which follows from setting a
        // movement method before this call.
        SpannableString s = (SpannableString)text.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans)
        {
            // The new span covers the same start and end as the old one and is set with flags 0.
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            s.setSpan(new DefensiveURLSpan(span.getURL()), start, end, 0);
        }
    }
    
    /**
     * Replaces each URLSpan with a URLSpanNoUnderline for the same URL
     * @param text
     */
    public void removeUnderlines(Spannable text)
    {
        // For each span the range is read first, because after removeSpan the text no longer
        // reports its start and end.
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            text.setSpan(span, start, end, 0);
        }
    }
	
	
	/**
	 * Returns 0 until onCreate has read the arguments.
	 */
	public int getPageNumber() {
		return mPageNumber;
	}

}
