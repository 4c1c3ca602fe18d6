/*
 * Runs a five-page help tutorial. A ViewPager backed by the inner FragmentPagerAdapter builds
 * HelpScreenFragment pages, and a page-change listener plays a swipe sound, starts each page's
 * animations and updates five dot indicators. A background ScrollThread posts page changes to the
 * UI thread until the last page is reached or the user drags. Layout sizes come from display
 * fractions in onCreate, and the title bar slides in after the first window focus. The skip button
 * or back key sends a tracker event and returns to MainActivityControllerActivity. The listener,
 * adapter and thread share currentPosition, previousPage and fragmentTracker, and onDestroy stops
 * the thread and drops view and fragment references.
 */
package com.draratro.singstar;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.draratro.singstar.help.HelpScreenFragment;
import com.draratro.singstar.help.HelperViewAnimations;
import com.draratro.singstar.network.NetworkUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HelpScreenActivity extends FragmentActivity {

	private ViewPager mPager;

	/**
	 * Set once the user leaves by skip or back, so onPageSelected ignores page changes that arrive
	 * while the activity finishes.
	 */
	private boolean activityEnded = false;
	/**
	 * The number of help pages.
	 */
	private static final int NUM_PAGES = 5;
	/**
	 * Holds the latest fragment the adapter created for each page, indexed by position. An entry
	 * stays null until getItem builds that page, and onDestroy nulls the whole array.
	 */
	private HelpScreenFragment[] fragments;

	/**
	 * ScrollThread keeps looping only while this field refers to it, so clearing the field (on a
	 * drag, on the last page or in onDestroy) stops it. An interrupt also cuts its sleep short.
	 */
	private Thread scrollThread;
	/**
	 * Position of the most recent page that getItem built before that page was ever selected;
	 * ScrollThread moves the pager to this position on each tick.
	 */
	private int currentPosition = 0;
	private boolean[] fragmentTracker;

	/**
	 * Limits the setup in onWindowFocusChanged to the first focus change.
	 */
	private boolean firstTime = true;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private ScreenSlidePagerAdapter mPagerAdapter;
	private EasyTracker easyTracker;
	private String screenName = "HelpScreen";

	/**
	 * Keeps the screen-view hit and SelectHelp event to one send per activity instance, even
	 * though onStart runs again after each onStop.
	 */
	private boolean startUp = true;
	private ImageView singstarHelpLogo;
	private RelativeLayout titleBarLayout;

	private AutoResizeTextView skipButtonText;
	private RelativeLayout skipButton;
	private RelativeLayout micHelpPageNumber;
	private RelativeLayout micTextArea;
	private RelativeLayout mainMicLayout;

	private ImageView pageEntry1;
	private ImageView pageEntry2;
	private ImageView pageEntry3;
	private ImageView pageEntry4;
	private ImageView pageEntry5;
	private ApplicationController session;
	/**
	 * Page shown before the current selection. It decides which neighbouring dot to clear and
	 * whether a newly built page animates at once.
	 */
	private int previousPage;

	private Typeface graphik_regular;
	
	private RelativeLayout pagerLayout;
	/**
	 * Height of the pager area, read on the first window focus and passed to each
	 * HelpScreenFragment that getItem creates.
	 */
	private int pagerHeight;

	private String TAG = "HelpScreenActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_helper);

		/* You need to track whether or not the fragment has been animated on the page before.
		 * Items on the fragment aren't removed, but the animation needs triggering. Because of 
		 * this, you need to track each one */
		fragmentTracker = new boolean[NUM_PAGES];
		for (int i=0; i < fragmentTracker.length; i++) {
			fragmentTracker[i] = false;
		}
		
		/* DEFINE CUSTOM TRANSITIONS
		 * On a first-time launch, use 'slide in' and 'slide out', otherwise
		 * 'move down' and 'move up'. */
		Intent intent = getIntent();
		graphik_regular = Typeface.createFromAsset(getAssets(),
				"fonts/Graphik_Regular.otf");
		if (intent != null) {
			Bundle extras = intent.getExtras();
			// getBoolean yields a primitive false when the key is absent, so a missing extra
			// selects the move transitions.
			if (extras != null) {
				Boolean firstTimeLaunch = extras.getBoolean("firstTime");
				if (firstTimeLaunch != null) {
					if (firstTimeLaunch) {
						overridePendingTransition(R.anim.slide_in_1,
								R.anim.slide_out_1);
					} else {
						overridePendingTransition(R.anim.move_down1,
								R.anim.move_up1);
					}
				} else {
					overridePendingTransition(R.anim.move_down1, R.anim.move_up1);
				}
			}
		}
		/* END CUSTOM TRANSITIONS */
		
		session = (ApplicationController) getApplication();

		/* Assign variables to layout elements */
		singstarHelpLogo = ((ImageView) findViewById(R.id.singStarMicHelpLogo));
		titleBarLayout = ((RelativeLayout) findViewById(R.id.singStarMicHelpTitleArea));
		micHelpPageNumber = ((RelativeLayout) findViewById(R.id.singStarMicHelpPageNumber));
		micTextArea = ((RelativeLayout) findViewById(R.id.singStarMicHelpPagerLayout));
		mainMicLayout = ((RelativeLayout) findViewById(R.id.singStarMicHelpLayout));
		pageEntry1 = ((ImageView) findViewById(R.id.pageEntry1));
		pageEntry2 = ((ImageView) findViewById(R.id.pageEntry2));
		pageEntry3 = ((ImageView) findViewById(R.id.pageEntry3));
		pageEntry4 = ((ImageView) findViewById(R.id.pageEntry4));
		pageEntry5 = ((ImageView) findViewById(R.id.pageEntry5));
		pagerLayout = ((RelativeLayout) findViewById(R.id.singStarMicHelpPagerLayout));
				
		/* Assign fragment array to screen count, and set each fragment to null. */
		fragments = new HelpScreenFragment[NUM_PAGES];
		for (int i = 0; i < fragments.length; i++) {
			fragments[i] = null;
		}

		/* Assign skip button objects to layout elements and calculate layout
		 * for screen */
		skipButton = ((RelativeLayout) findViewById(R.id.skipButton));
		skipButtonText = (AutoResizeTextView) findViewById(R.id.skipButtonText);
		// Must run after the skip button views are found and after graphik_regular is loaded,
		// because it sizes those views and applies that typeface. The title bar is then hidden
		// until its slide-down starts on first focus.
		calculateScreenLayout();
		titleBarLayout.setVisibility(View.INVISIBLE);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		
		// The first dot starts filled because the pager opens on page 0.
		pageEntry1.setImageResource(R.drawable.circle_full);

		/**
		 * When the page is changed, if the activity is not stopped for another
		 * reason, set the current item to the position variable, run any
		 * fragment animations and update the page indicator
		 */
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// A user drag cancels auto-scroll for good: the interrupt wakes the thread from
				// its sleep, and clearing the field stops its loop from continuing.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					if (scrollThread != null) {
						scrollThread.interrupt();
						scrollThread = null;
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (!activityEnded) {
					if (position < NUM_PAGES) {
						mPager.setCurrentItem(position);
						// The fragment is null if its page has not been built yet. Marking the
						// tracker makes any later rebuild of this page pass alreadyExists as true.
						if (fragments[position] != null) {
							fragments[position].startFragmentAnimations(false);
							fragmentTracker[position] = true;
						}
						// pageEntryN shows page N-1. The new page's dot is filled and the adjacent
						// dot on the side the pager came from is emptied. For example, moving from
						// page 2 to 3 fills pageEntry4 and, since previousPage 2 is not greater
						// than 3, empties pageEntry3.
						switch (position) {
							case 0 :
								SoundEffects.swipe.playSound(HelpScreenActivity.this);
								pageEntry1.setImageResource(R.drawable.circle_full);
								if (previousPage > position) {
									pageEntry2.setImageResource(R.drawable.circle_empty);
								}
								previousPage = position;
								break;
							case 1:
								SoundEffects.swipe.playSound(HelpScreenActivity.this);
								pageEntry2.setImageResource(R.drawable.circle_full);
								if (previousPage > position) {
									pageEntry3.setImageResource(R.drawable.circle_empty);
								} else {
									pageEntry1.setImageResource(R.drawable.circle_empty);
								}
								previousPage = position;
								break;
							case 2:
								SoundEffects.swipe.playSound(HelpScreenActivity.this);
								pageEntry3.setImageResource(R.drawable.circle_full);
								if (previousPage > position) {
									pageEntry4.setImageResource(R.drawable.circle_empty);
								} else {
									pageEntry2.setImageResource(R.drawable.circle_empty);
								}
								previousPage = position;
								break;
							case 3:
								SoundEffects.swipe.playSound(HelpScreenActivity.this);
								pageEntry4.setImageResource(R.drawable.circle_full);
								if (previousPage > position) {
									pageEntry5.setImageResource(R.drawable.circle_empty);
								} else {
									pageEntry3.setImageResource(R.drawable.circle_empty);
								}
								previousPage = position;
								break;
							case 4:
								SoundEffects.swipe.playSound(HelpScreenActivity.this);
								pageEntry5.setImageResource(R.drawable.circle_full);
								if (previousPage < position) {
									pageEntry4.setImageResource(R.drawable.circle_empty);
								}
								previousPage = position;
								break;
						}
					}
				}
			}
		});
		/*
		 * Start the thread that moves the pager to the current position
		 * every 7 seconds
		 */
		scrollThread = new ScrollThread();
		// The first tick comes about 7 seconds after creation.
		scrollThread.start();
	}

	@Override
	public void onStart() {
		super.onStart();
		easyTracker = EasyTracker.getInstance(this);

		easyTracker.activityStart(this);

		if (startUp) {
			startUp = false;

			// Sets the screen name field before sending the app view so the hit is recorded under
			// Help. The event label is the Wi-Fi MAC address that NetworkUtil returns.
			easyTracker.set("&cd", "Help");
			easyTracker.send(MapBuilder.createAppView().build());

			easyTracker.send(MapBuilder.createEvent("UserAction",
					"SelectHelp", NetworkUtil.getMacAddress((WifiManager) getSystemService(WIFI_SERVICE)), null ).build());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(session).activityStop(this);
	}

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		
		// The interrupt ends ScrollThread's sleep through its catch, and nulling the field ends
		// its loop, so no further page change is posted during teardown.
		if (scrollThread != null) {
			scrollThread.interrupt();
			scrollThread = null;
		}
		
		if (fragments != null) {
			// Each built fragment releases its items and has its activity and tracker references
			// set to null.
			for (HelpScreenFragment fragment : fragments) {
				if (fragment != null) {
					fragment.destroyItems();
					fragment.setActivity(null);
					fragment.setTracker(null);
				}
			}
			fragments = null;
		}
	
		if (mPagerAdapter != null) {
			mPagerAdapter = null;
		}
		
		// Must run before mainMicLayout is nulled further down, since it is given the layout root.
		UnbindViews.unbindDrawables(mainMicLayout);
		
		skipButton.setOnClickListener(null);
		HelpScreenFragment.destroy();
		
		if (mPager != null) {
			mPager.removeAllViews();
			mPager.setOnPageChangeListener(null);
			mPager.invalidate();
			mPager = null;
		}

		titleBarLayout = null;
		skipButtonText = null;
		skipButton = null;
		singstarHelpLogo = null;
		fragmentTracker = null;
		graphik_regular = null;
		mainMicLayout = null;
		micHelpPageNumber = null;
		micTextArea = null;
		pageEntry1 = null;
		pageEntry2 = null;
		pageEntry3 = null;
		pageEntry4 = null;
		pageEntry5 = null;
		session = null;
		pagerLayout = null;
		HelpScreenFragment.destroy();
		easyTracker = null;

	}

	/**
	 * Only the first window focus change is handled: the pager height is
	 * stored, the title bar slide-down is scheduled and the pager is reset to
	 * the first page. The 'firstTime' variable is then set to false.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (firstTime) {
			super.onWindowFocusChanged(hasFocus);
			int screenHeight = session.getHeight();
			int screenWidth = session.getWidth();
			int singstarHelpLogoHeight = singstarHelpLogo.getHeight();
			int titleLayoutHeight = titleBarLayout.getHeight();
			int pageNumberLayoutY = (int) (micHelpPageNumber.getY());
			int singstarHelpLogoY = (int) (singstarHelpLogo.getY());
			int titleBarLayoutY = (int) titleBarLayout.getY();
			int pageNumberY = (int) micHelpPageNumber.getY();
			// Read here rather than in onCreate because views report their height only once they
			// are laid out.
			pagerHeight = pagerLayout.getHeight();
			
			
			Handler handler = new Handler();
			// The title bar, hidden in onCreate, slides down 1200 ms later. The null check covers
			// onDestroy clearing titleBarLayout within that delay.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Animation slideDownTitleBarAnim = HelperViewAnimations.getSlideDownTitleBarAnimation(true);
					if (titleBarLayout != null)
						titleBarLayout.startAnimation(slideDownTitleBarAnim);
				}
			}, 1200);
			
			int[] textAreaXY = new int[2];
			micTextArea.getLocationOnScreen(textAreaXY);
			// Resetting to page 0 matches the dot filled in onCreate and lets getItem treat page 0
			// as the shown page when it builds it.
			previousPage = 0;
			mPager.setCurrentItem(0);
			int imageWidth = (int) (0.1961f * screenWidth);
			int imageHeight = (int) (0.1773f * screenHeight);
			RelativeLayout.LayoutParams imageRightLayout = 
					new RelativeLayout.LayoutParams(imageWidth, imageHeight);
			imageRightLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			firstTime = false;
		}
	}

	/**
	 * Pressing the back button logs the tutorial as skipped and goes back to
	 * discovery.
	 * 
	 * @return boolean - false for the back button; other keys get the default handling
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		boolean returnValue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// easyTracker is assigned in onStart, which comes before key input, so it is set here.
			easyTracker.send(MapBuilder.createEvent("UserAction",
					"SkipTutorial", null, null).build());
			goBackToDiscovery();
			returnValue = false;
		} else {
			returnValue = super.onKeyDown(keyCode, evt);
		}
		return returnValue;
	}

	public void goBackToDiscovery() {
		Intent goToDiscovery = new Intent(getApplicationContext(), MainActivityControllerActivity.class);
		goToDiscovery.putExtra("goingBack", "2");
		// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
		// MainActivityControllerActivity in the task so that it comes back to the top, and the
		// goingBack extra of 2 is passed for it to read.
		goToDiscovery.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(goToDiscovery);
		// Set before finish so that page changes fired during the exit are ignored; the pager is
		// disabled for the same reason.
		activityEnded = true;
		mPager.setEnabled(false);
		finish();
	}

	/**
	 * Adjusts fonts and sizing of layout elements according to the display
	 * metrics, minus the status bar height
	 */
	private void calculateScreenLayout() {
		int screenWidth = 0;
		int screenHeight = 0;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		int statusBarHeight = 0;
		int resourceId = getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the dimension is not found, which leaves the full display
		// height.
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		screenHeight -= statusBarHeight;

		// Calculate top Singstar Logo layout params
		RelativeLayout.LayoutParams lp;
		lp = (RelativeLayout.LayoutParams) singstarHelpLogo.getLayoutParams();
		// Each size is a fraction of the screen. With 1080 x 1920 and a 75 px status bar, the
		// height is 1845, so the logo is (int)(1080 * 0.3113) = 336 px wide and (int)(1845 *
		// 0.2188) = 403 px high, with a top margin of (int)(1845 * 0.0471) = 86 px.
		lp.width = (int) (screenWidth * 0.3113f);
		lp.height = (int) (screenHeight * 0.2188f);
		int toTopMargin = (int) (0.0471f * screenHeight);
		int toLeftMargin = (int) (0.0812f * screenWidth);
		int toBottomMargin = (int) (0.05263f * screenHeight);
		lp.setMargins(toLeftMargin, toTopMargin, 0, toBottomMargin);
		singstarHelpLogo.setLayoutParams(lp);
		
		// Page number bar margins
		lp = (RelativeLayout.LayoutParams) micHelpPageNumber.getLayoutParams();
		toBottomMargin = (int) (0.0388f * screenHeight);
		toTopMargin = (int) (0.0582f * screenHeight);
		lp.setMargins(0, toTopMargin, 0, toBottomMargin);
		micHelpPageNumber.setLayoutParams(lp);

		// The same right-hand gap follows every dot, for example (int)(1080 * 0.0343) = 37 px.
		int centerWidthMargin = (int) (0.0343f * screenWidth);
		lp = (RelativeLayout.LayoutParams) pageEntry1.getLayoutParams();
		lp.setMargins(0, 0, centerWidthMargin, 0);
		pageEntry1.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) pageEntry2.getLayoutParams();
		lp.setMargins(0, 0, centerWidthMargin, 0);
		pageEntry2.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) pageEntry3.getLayoutParams();
		lp.setMargins(0, 0, centerWidthMargin, 0);
		pageEntry3.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) pageEntry4.getLayoutParams();
		lp.setMargins(0, 0, centerWidthMargin, 0);
		pageEntry4.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) pageEntry5.getLayoutParams();
		lp.setMargins(0, 0, centerWidthMargin, 0);
		pageEntry5.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) micTextArea.getLayoutParams();
		lp.height = (int) (screenHeight * 0.4812f);
		micTextArea.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) titleBarLayout.getLayoutParams();
		lp.height = (int) (screenHeight * 0.0665f);
		titleBarLayout.setLayoutParams(lp);

		lp = (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
		lp.width = (int) (screenWidth * 0.2402f);
		lp.height = (int) (screenHeight * 0.0665f);
		skipButton.setLayoutParams(lp);

		// All four padding sides derive from the screen width, for example 24 px at a width of
		// 1080.
		skipButtonText.setPadding((int) (screenWidth * 0.0227f),
				(int) (screenWidth * 0.0227f), (int) (screenWidth * 0.0227f),
				(int) (screenWidth * 0.0227f));
		skipButtonText.setTypeface(graphik_regular);

		// Leaves the same way as goBackToDiscovery, but first plays the select sound and clears
		// the adapter's FragmentManager reference. onDestroy removes this listener.
		skipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundEffects.select.playSound(HelpScreenActivity.this);
				mPagerAdapter.destroy();
				Intent goToDiscovery = new Intent(HelpScreenActivity.this,
						MainActivityControllerActivity.class);
				goToDiscovery.putExtra("goingBack", "2");
				goToDiscovery.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goToDiscovery);
				mPager.setEnabled(false);
				easyTracker.send(MapBuilder.createEvent(
						"UserAction", "SkipTutorial", null, null).build());
				activityEnded = true;
				finish();
			}
		});
	}

	private int getSoftbuttonsbarHeight() {
		int usableHeight = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		
		// Returns 0 whenever the reflective lookup or call throws, because all four caught
		// exceptions are swallowed.
		try {
			Method getRawHeight = Display.class.getMethod("getRawHeight");
			usableHeight = (Integer) getRawHeight.invoke(metrics);
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		
		return usableHeight;
	}

	/**
	 * A simple pager adapter that represents 5 HelpScreenFragment objects,
	 * in sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		/**
		 * Kept so removeAllFragments can open transactions; destroy() clears it.
		 */
		private FragmentManager fManager;
		
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			fManager = fm;
		}
		
		public void destroy() {
			fManager = null;
		}
		
		@Override
		public Fragment getItem(int position) {
			HelpScreenFragment fragment = null;

			if (position >= 0) {
				// Only pages never selected update currentPosition, which ScrollThread then
				// targets. With the pager's default of one page built on each side, showing page 0
				// also builds page 1, which sets currentPosition to 1 for the next tick. A page
				// that has been selected before is rebuilt without touching currentPosition and is
				// flagged as already existing.
				if (!fragmentTracker[position]) {
					currentPosition = position;
					fragment = HelpScreenFragment.create(position, pagerHeight);
					fragment.setActivity(HelpScreenActivity.this);
					fragment.setTracker(easyTracker);
					fragment.setFragmentAlreadyExists(false);
					
					// previousPage equals position only for the page being shown, such as page 0
					// at launch while previousPage is still 0. That page animates straight away
					// instead of waiting for onPageSelected.
					if (previousPage == position) {
						fragment.startFragmentAnimations(false);
					}
					
					fragments[position] = null;
					// The newest instance replaces the old entry, so onPageSelected and onDestroy
					// reach the live fragment.
					fragments[position] = fragment;
				} else {
					fragment = HelpScreenFragment.create(position, pagerHeight);
					
					fragments[position] = null;
					fragments[position] = fragment;
					fragment.setActivity(HelpScreenActivity.this);
					fragment.setTracker(easyTracker);
					fragment.setFragmentAlreadyExists(true);
				}

			}
			// Null for a negative position.
			return fragment;
		}
		
		public void removeAllFragments() {
			for (Fragment fragment : fragments) {
				// One transaction per fragment, each committed even if the activity state has
				// already been saved.
				FragmentTransaction trans = fManager.beginTransaction();
			    trans.remove(fragment);
			    trans.commitAllowingStateLoss();
			}
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
		
		@Override 
		public void destroyItem(ViewGroup container, int position, Object object) {
			HelpScreenFragment frag = (HelpScreenFragment) object;
			FragmentManager manager = frag.getFragmentManager();
			// Removing the fragment, not just detaching it, makes the adapter call getItem again
			// when the page returns. fragmentTracker then marks that rebuild as an already
			// existing page.
			FragmentTransaction trans = manager.beginTransaction();
			trans.remove(frag);
			trans.commitAllowingStateLoss();
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * This Thread moves the viewpager to the current position every 7
	 * seconds, and stops once the last page has been reached
	 */
	private class ScrollThread extends Thread {
		public void run() {
			try {
				// Ends once the scrollThread field no longer refers to this thread. An interrupt
				// during sleep exits through the catch instead.
				while (scrollThread == currentThread()) {
					Thread.sleep(7000);
					if (currentPosition < NUM_PAGES) {
						// The pager is changed on the UI thread, and the change is skipped if
						// onDestroy has already cleared mPager.
						runOnUiThread(new Runnable() {
							public void run() {
								if (mPager != null)
									mPager.setCurrentItem(currentPosition);
							}
						});
					}

					// Once page 4 has been built the field is cleared, so this pass is the last.
					if (currentPosition == (NUM_PAGES - 1)) {
						if (scrollThread != null) {
							scrollThread = null;
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
