package com.draratro.singstar.playlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralverio.companionutil.DiscoveryDimensions;
import com.draratro.singstar.ApplicationController;
import com.draratro.singstar.AutoResizeTextView;
import com.draratro.singstar.CatalogueServiceCreator;
import com.draratro.singstar.ErrorMessageController;
import com.draratro.singstar.ErrorMessageVisibility;
import com.draratro.singstar.MicDimensions;
import com.draratro.singstar.R;
import com.draratro.singstar.SoundEffects;
import com.draratro.singstar.UnbindViews;
import com.draratro.singstar.anim.BlurAnimationScreen;
import com.draratro.singstar.mic.AssetLoader;
import com.draratro.singstar.network.ErrorCallback;
import com.draratro.singstar.wga.GameConnectionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Shows the song catalogue as an alphabetical list with a letter side index, lets the user toggle
 * songs on and off, and sends the chosen song ids through catalogueService; it registers itself as
 * that service's callbacks, so catalogue results, add results and errors all return here, and it
 * also owns the error overlays and the blur end screen shown when the connection fails.
 */
public class CatalogueActivity extends Activity implements CatalogueCallbacks, CatalogueRefreshCallback, ItemChosenCallback, CallSuccessCallback, ErrorCallback, ErrorMessageVisibility, GetCatalogueCallback{

	private int port = 10422;
	private String TAG = "CatalogueActivity";
	private ListView listView;

	private LinearLayout sideIndex;
	/**
	 * Each entry is {upper-case letter, first row position, last row position}, rebuilt in
	 * setCatalogueCallback; updateList draws the side index from it and displayListItem maps a
	 * touch to one entry.
	 */
	private List<Object[]> alphabet = new ArrayList<Object[]>();
	/**
	 * Maps each upper-case section letter to the list position of its Section header row, which
	 * displayListItem passes to setSelection; a later catalogue overwrites the entries for letters
	 * it contains.
	 */
	private HashMap<String, Integer> sections = new HashMap<String, Integer>();
	/**
	 * Number of alphabet entries at the last updateList; displayListItem divides the side index
	 * height by it, so every entry gets an equal strip even when only some letters are drawn.
	 */
	private int indexListSize;

	private RelativeLayout addButton;
	private AutoResizeTextView addButtonText;

	private ApplicationController session;
	private CatalogueServiceCreator catalogueServiceCreator;
	private CatalogueService catalogueService;

	/**
	 * Static, so the touch listener in updateList and the gesture listener's onScroll share one
	 * last-touch point.
	 */
	private static float sideIndexX, sideIndexY;
	private boolean itemChosen = false;
	private int sideIndexHeight;

	private AlphabetListAdapter adapter;

	private GestureDetector mGestureDetector;
	private int width, height;

	private RelativeLayout rootView;
	private AutoResizeTextView catalogueText;
	private RelativeLayout catalogueTitleLayout;

	private RelativeLayout connectionLostMessageLayout;
	private ImageView errorImage;
	private ImageView hazardSign;
	private RelativeLayout mainErrorMessageLayout;
	private TextView bigErrorMessage;
	private RelativeLayout popUpBigErrorMessageLayout;
	private AutoResizeTextView popUpBigErrorMessage;
	private TextView errorMessageContinue;
	private TextView errorMessageExplanation;
	private AutoResizeTextView popupErrorMessageExplanation;
	private RelativeLayout popupErrorMessageExplanationLayout;
	private RelativeLayout errorMessageContinueLayout;
	private RelativeLayout continueButtonLayout;
	private RelativeLayout genericLayout;
	private RelativeLayout fragmentContainerController;

	/**
	 * Cleared in onResume and set in onStop; errorOccured uses it to defer error handling while
	 * the activity is not in front.
	 */
	private boolean paused = false;

	private EasyTracker easyTracker;

	private BlurAnimationScreen blurAnimationScreen;

	private Typeface graphik_light;
	private Typeface graphik_medium;
	private Typeface graphik_regular;

	/**
	 * Set only on a successful add, so onStop keeps network receive running while the activity
	 * finishes back to the playlist.
	 */
	private boolean addButtonPressed;
	/**
	 * Records an error that arrived while paused, so onResume can replay it.
	 */
	private boolean errorOccured = false;

	/**
	 * Selection state per song, keyed by song id followed by artist; the adapter gets the same map
	 * in onCreate, and getSongsToBeAdded collects the ids whose status is true.
	 */
	private Map<String, ItemValue> items = new HashMap<String, ItemValue>();

	private final int errorMessageAnimationTime = 400;
	private final int errorMessageTransitionAnimationTime = 200;
	/**
	 * Becomes true on the first window focus; until then setCatalogueCallback does not hide the
	 * error overlay.
	 */
	private boolean setup = false;
	private ErrorMessageController errorMessageController;
	/**
	 * Nothing here sets this to false, so every onStart sends the screen view to analytics.
	 */
	private boolean startup = true;

	private Object[] letters = { "#", "A", "B", "C", "D", "E", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "1-9" };

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		session = (ApplicationController) getApplication();
		Intent intent = getIntent();
		// The launching intent must carry extras, since getExtras returns null otherwise and this
		// call would throw; the returned address is not kept.
		intent.getExtras().getString("IPADDRESS");

		catalogueServiceCreator = session.getCatalogueServiceCreator();
		catalogueService = catalogueServiceCreator.getCatalogueService();

		// Registers this activity for the service's three callback roles; onDestroy clears them so
		// late responses do not reach a destroyed activity.
		catalogueService.setCallbacks(this, this, this);

		graphik_light = Typeface.createFromAsset(getAssets(),"fonts/Graphik_Light.otf");
		graphik_medium = Typeface.createFromAsset(getAssets(),"fonts/Graphik_Medium.otf");
		graphik_regular = Typeface.createFromAsset(getAssets(),"fonts/Graphik_Regular.otf");


		setContentView(R.layout.activity_catalogue);

		listView = (ListView) findViewById(R.id.alphabetListView);

		ImageLoader imageLoader = session.getImageLoader();
		imageLoader.setActivity(this);
		// The adapter shares the items map, so toggles made in the click listener and the
		// adapter's row drawing see the same state; the adapter is also told about images that
		// load.
		adapter = new AlphabetListAdapter(this, imageLoader, this, items);
		imageLoader.setValidImageCallback(adapter);

		width = session.getWidth();
		height = session.getHeight();

		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titleBar);
		RelativeLayout.LayoutParams titleBarParams = (RelativeLayout.LayoutParams) titlebar.getLayoutParams();
		// Title bar height is the screen height times the ratio, scaled by 1.5, while the add
		// button below uses the same ratio divided by 1.5.
		titleBarParams.height = (int) (height * CatalogueSizeRatios.titlebarRatio * 1.5);

		sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		LinearLayout.LayoutParams params  = (LinearLayout.LayoutParams) sideIndex.getLayoutParams();
		params.width = (int) (width * CatalogueSizeRatios.widthOfAlphabetLayout);
		int paddingTopBottom = (int) (height * CatalogueSizeRatios.sideIndexTopAndBottomBuffer);
		sideIndex.setPadding(0, paddingTopBottom, 0, paddingTopBottom);

		catalogueTitleLayout = (RelativeLayout) findViewById(R.id.catalogueTitleLayout);

		addButton = (RelativeLayout) findViewById(R.id.addButton);
		RelativeLayout.LayoutParams addButtonParams = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
		addButtonParams.width = (int) (width * CatalogueSizeRatios.lengthOfAddButton);
		addButtonParams.height = (int) (height * CatalogueSizeRatios.titlebarRatio / 1.5);
		addButtonText = (AutoResizeTextView) findViewById(R.id.addButtonText);
		setAddButtonListener();

		rootView = (RelativeLayout) findViewById(R.id.rootView);

		catalogueText = (AutoResizeTextView) findViewById(R.id.catalogueTitle);

		catalogueTitleLayout.getLayoutParams().width = width/2;
		catalogueTitleLayout.getLayoutParams().height = (int) (DiscoveryDimensions.taskBarRatio * height / 1.5);

		mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
		// Starts with the add button disabled and dimmed, because no song is selected yet.
		itemChosen(false);

		// Must run after the typefaces are created above, because it applies them to the error
		// texts.
		setupErrorMessage();

		// Routes connection errors from the application to errorOccured.
		session.setErrorCallback(this);

		blurAnimationScreen = new BlurAnimationScreen(this, rootView, this);

		listView.setClickable(true);

		// These popup views are handed to the ErrorMessageController built in onPostCreate.
		genericLayout = (RelativeLayout) findViewById(R.id.genericError);
		errorImage = (ImageView) findViewById(R.id.errorImage);

		popUpBigErrorMessage = (AutoResizeTextView) findViewById(R.id.bigErrorMessageText);
		popUpBigErrorMessage.setTypeface(graphik_light);

		popUpBigErrorMessageLayout = (RelativeLayout) findViewById(R.id.genericBigErrorMessageLayout);

		popupErrorMessageExplanation = (AutoResizeTextView) findViewById(R.id.errorMessageExplanationText);
		popupErrorMessageExplanation.setTypeface(graphik_medium);
		popupErrorMessageExplanationLayout = (RelativeLayout) findViewById(R.id.genericErrorMessageExplanationLayout);


	}

	@Override
	public synchronized void onDestroy(){

		super.onDestroy();

		// Unbinding drawables comes first, while rootView is still set; it is nulled at the end of
		// this method.
		UnbindViews.unbindDrawables(rootView);

		// Copying the field to a local means a timeout thread that clears the field between the
		// check and the interrupt cannot cause a null dereference.
		Thread timeout = errorTimeout;
		if(timeout != null){
			timeout.interrupt();
		}

		// The service is removed from its creator and stripped of callbacks before the views are
		// torn down.
		catalogueServiceCreator.removeCatalogueService(catalogueService);
		catalogueService.setCallbacks(null, null, null);

		// Child views are indexed from the first visible row, so with rows 10 to 14 visible the
		// children are 0 to 4; each has its image tag and button listener cleared.
		for(int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++){
			View v = listView.getChildAt(i - listView.getFirstVisiblePosition());
			if(v != null){
				ImageView imageView = (ImageView) v.findViewById(R.id.singstarImage);
				if(imageView != null){
					imageView.setTag(null);
				}

				ImageButton positiveButton = (ImageButton) v.findViewById(R.id.positiveButton);
				if(positiveButton != null){
					positiveButton.setOnClickListener(null);
				}
			}
		}

		List<AlphabetListAdapter.Row> rows = adapter.getRows();
		if(rows != null){
			for(int i = 0; i < rows.size(); i++){
				AlphabetListAdapter.Row row = rows.get(i);
			}

			// Both notifications go out before the list drops the adapter below.
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();
		}

		for(Map.Entry<String, ItemValue> entry : items.entrySet()){
			String key = entry.getKey();
			ItemValue itemValue = entry.getValue();
		}

		listView.setAdapter(null);
		listView = null;

		continueButtonLayout.setOnClickListener(null);
		continueButtonLayout = null;

		addButton.setOnClickListener(null);
		addButton = null;

		// The adapter is destroyed only after the list no longer uses it.
		adapter.destroy();

		mGestureDetector = null;

		errorMessageContinueLayout.setOnTouchListener(null);
		errorMessageContinueLayout = null;

		sideIndex.setOnTouchListener(null);
		sideIndex = null;

		mainErrorMessageLayout.setOnTouchListener(null);
		mainErrorMessageLayout = null;

		rootView = null;
		easyTracker = null;

	}


	public void showErrorMessage(int errorCode, Object objectToPassBack, ItemSetCallback itemSetCallback){
		// Always passes true to the controller together with the caller's object and callback.
		errorMessageController.showErrorMessage(errorCode, true, objectToPassBack, itemSetCallback);

	}

	public void hideErrorMessage(Object objectToPassBack, ItemSetCallback itemSetCallback, int transitionTime, boolean getCatalogue){
		// The getCatalogue flag is passed through, so a caller can ask the controller to refetch
		// once the message is removed.
		errorMessageController.removeErrorMessage(transitionTime, objectToPassBack, itemSetCallback, getCatalogue);
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		// Built here rather than in onCreate, so the views found there exist; genericLayout's Y
		// position is read at this moment and given to the controller.
		errorMessageController = new ErrorMessageController(genericLayout, errorImage, errorMessageAnimationTime, errorMessageTransitionAnimationTime, popUpBigErrorMessage, popUpBigErrorMessageLayout, popupErrorMessageExplanation, popupErrorMessageExplanationLayout, height, width, genericLayout.getY(), this, this);
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if(!setup){
				setup = true;
			}
		}
	}
	
	/**
	 * Sizes the connection-lost overlay from the screen width and height and wires its continue
	 * button to flag the error in the session and close the activity.
	 */
	private void setupErrorMessage(){
		mainErrorMessageLayout = (RelativeLayout) findViewById(R.id.mainErrorMessageLayout);
		fragmentContainerController = (RelativeLayout) findViewById(R.id.fragment_container_controller);
		connectionLostMessageLayout = (RelativeLayout) findViewById(R.id.connectionLostMessageLayout);
		hazardSign = (ImageView) findViewById(R.id.hazardSign);
		bigErrorMessage = (TextView) findViewById(R.id.bigErrorMessage);
		errorMessageExplanation = (TextView) findViewById(R.id.errorMessageExplanation);
		errorMessageContinueLayout = (RelativeLayout) findViewById(R.id.errorMessageContinueLayout);
		continueButtonLayout = (RelativeLayout) findViewById(R.id.continueButtonLayout);
		errorMessageContinue = (TextView) findViewById(R.id.errorMessageContinue);

		errorMessageContinue.setTypeface(graphik_medium);
		errorMessageExplanation.setTypeface(graphik_medium);
		bigErrorMessage.setTypeface(graphik_light);

		RelativeLayout.LayoutParams connectionLostParams = (RelativeLayout.LayoutParams) connectionLostMessageLayout.getLayoutParams();
		connectionLostParams.height = (int) (height * MicDimensions.connectionLostMessageHeight);

		RelativeLayout.LayoutParams continueLayoutParams = (RelativeLayout.LayoutParams) errorMessageContinueLayout.getLayoutParams();
		continueLayoutParams.width = width/3;

		RelativeLayout.LayoutParams continueButtonParams = (RelativeLayout.LayoutParams) continueButtonLayout.getLayoutParams();
		continueButtonParams.height = (int) (height * MicDimensions.continueButtonHeight);

		int padding = (int) (DiscoveryDimensions.distanceBetweenSearchItemsRatio*height);

		RelativeLayout.LayoutParams hazardSignParams = (RelativeLayout.LayoutParams) hazardSign.getLayoutParams();
		hazardSignParams.height = (int)(height * MicDimensions.hazardSignSize);
		hazardSignParams.width = (int)(height * MicDimensions.hazardSignSize);
		hazardSignParams.setMargins(0, padding, 0, 0);
		hazardSign.setImageDrawable(AssetLoader.getDrawable("exlamation_mark.png", getAssets()));

		// Computed but not applied to any view below.
		float hazardSignTop = DiscoveryDimensions.errorHazardSign * height + padding * 3;
		RelativeLayout errorMessageExplanationLayout = (RelativeLayout) findViewById(R.id.errorMessageExplanationLayout);
		RelativeLayout.LayoutParams explanationParams = (RelativeLayout.LayoutParams) errorMessageExplanationLayout.getLayoutParams();

		errorMessageExplanation.setPadding(0, 0, 0, 0);

		explanationParams.width = (int) (width * DiscoveryDimensions.errorExplanatoryWidth);
		explanationParams.height = (int) (height * DiscoveryDimensions.errorExplanatoryHeight);

		RelativeLayout bigErrorMessageLayout = (RelativeLayout) findViewById(R.id.bigErrorMessageLayout);
		RelativeLayout.LayoutParams bigErrorParams = (RelativeLayout.LayoutParams) bigErrorMessageLayout.getLayoutParams();
		bigErrorMessage.setPadding(0, 0, 0, 0);

		bigErrorParams.width = (int) (width * DiscoveryDimensions.errorExplanatoryWidth);
		bigErrorParams.height = (int) (height * DiscoveryDimensions.bigErrorHeight);

		// Returning true consumes every touch, so the view's own click handling does not run for
		// touches; the click listener below covers clicks that arrive without a touch, such as
		// performClick.
		continueButtonLayout.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v,MotionEvent event){

				// Pressed colour on touch down, restored on touch up just before finishing.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					continueButtonLayout.setBackgroundColor(getResources().getColor(R.color.singstarMicColorPressed));
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					// Sound feedback: Selecting CONTINUE in command bar 
					SoundEffects.select.playSound(CatalogueActivity.this);

					continueButtonLayout.setBackgroundColor(getResources().getColor(R.color.discoveryBackground));
					// Recorded in the session before finish so the screen returned to can see that
					// this one closed on an error.
					session.setCatalogueActivityErrorOccured(true);

					finish();
				}
				return true;
			}
		});

		continueButtonLayout.setOnClickListener(new View.OnClickListener(){
			// Sound feedback: Selecting CONTINUE in command bar 
			@Override
			public void onClick(View v){
				SoundEffects.select.playSound(CatalogueActivity.this);
				session.setCatalogueActivityErrorOccured(true);
				finish();
			}
		});

		blurAnimationScreen = new BlurAnimationScreen(this, rootView, this);
	}

	/**
	 * The image argument is not used; the overlay always comes from a capture of the current
	 * screen.
	 */
	public void setEndScreenOverlay(final Drawable image)
	{
		new Throwable().printStackTrace();

		// Hops to the UI thread because errorOccured can be called from a network thread; a null
		// screen bitmap means nothing is shown.
		runOnUiThread(new Runnable(){
			public void run(){

				if(blurAnimationScreen != null){
					Bitmap b = blurAnimationScreen.getScreenBitmap();
					if (b != null)
					{
						// fade in the animation screen...
						blurAnimationScreen.startGetScreenThread(b, true);
					}
				}
			}
		});
	}

	public boolean onTouchEvent(MotionEvent me){
		// onDestroy nulls the detector, so touches after that return false instead of throwing.
		return mGestureDetector != null && mGestureDetector.onTouchEvent(me);
	}

	/**
	 * Returns true for every key, so no key gets its default handling here; only back does
	 * anything, playing the swipe sound and finishing.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		//prevent default back button behaviour
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Sound feedback: Selecting LEAVE in command bar
			SoundEffects.swipe.playSound(this);
			finish();
		}
		return true;
	}

	/**
	 * The thread currently counting down to hide an error; each new failure replaces it, and
	 * onDestroy interrupts it.
	 */
	private Thread errorTimeout;

	public void onResume(){
		super.onResume();
		paused = false;
		// Network receive resumes only when neither this activity nor the session has recorded an
		// error.
		if(!(errorOccured || session.getErrorOccured())){
			session.pauseNetworkReceive(false);
		}
		else{
			// paused was cleared just above, so this replay takes the non-paused branch and shows
			// the end screen.
			errorOccured("Error sending data.", null, null);
		}
	}

	public void onStart(){
		super.onStart();

		easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
		if(startup){
			easyTracker.set("&cd", "SongPicker");
			easyTracker.send(MapBuilder.createAppView().build());
		}
	}

	public void onStop(){
		super.onStop();
		// A finishing picker returns to the playlist, whose onResume runs before this and has
		// resumed network receive, so it is left running. Any other stop pauses it.
		if(!addButtonPressed && !isFinishing()){
			// Because of the comment above, only a stop that is neither after a successful add nor
			// finishing pauses network receive.
			session.pauseNetworkReceive(true);
		}
		paused = true;
		EasyTracker.getInstance(session).activityStop(this);
	}
	public void onPause(){
		super.onPause();
	}

	/**
	 * Hides the current error message after 4000 ms, using the 400 ms animation and without
	 * refetching the catalogue; an interrupt from onDestroy skips the hide.
	 */
	private class ErrorTimeout extends Thread{
		@Override
		public void run(){
			try{Thread.sleep(4000);
			hideErrorMessage(null, null, errorMessageAnimationTime, false);
			// A newer timeout in the field is left alone.
			if(errorTimeout == this) errorTimeout = null;
			}catch(InterruptedException e){
				if(errorTimeout == this) errorTimeout = null;
			}
		}
	}

	@Override
	public synchronized void errorOccured(String message,GameConnectionState.GameErrorCode errorCode,GameConnectionState.UnderlyingErrorType underlyingErrorType){
		if(!paused){
			// if error occured then send an event via analytics
			easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectionLost", null, null).build());
			easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectionClosed", null, null).build());
			session.stopNetworkAudioService(true, false, false);
			setEndScreenOverlay(null);
		}
		else{
			errorOccured = true;
		}
	}

	@Override
	public synchronized void setCatalogueCallback(final CatalogueResponse catalogue,boolean refreshDb){

		runOnUiThread(new Runnable(){
			public void run(){
				if(setup){
					hideErrorMessage(null, null, errorMessageAnimationTime, false);
				}
				if(catalogue != null){
					if(catalogue.getSongs().size()!=0){
						alphabet = new ArrayList<Object[]>();


						List<Song> songs = populateSongs(catalogue);

						if(songs != null){
							int start = 0;
							int end = 0;
							List<AlphabetListAdapter.Row> rows = new ArrayList<AlphabetListAdapter.Row>();
							String previousLetter = null;

							// A title starting with anything but an ASCII letter goes under "#";
							// each title must be non-empty, because substring(0,1) throws on an
							// empty one.
							Pattern alphabetPattern = Pattern.compile("[a-zA-Z]");

							// For titles "9 Lives", "Angel", "Arms", "Bad": "#" header at 0 and
							// item at 1, then {"#",0,1} is stored and start becomes 2; "A" header
							// at 2 with items 3 and 4, then {"A",2,4}; "B" header at 5 and item 6,
							// closed after the loop as {"B",5,6}.
							for(Song song : songs){

								String firstLetter = song.getTitle().substring(0,1);

								if(!alphabetPattern.matcher(firstLetter).matches()){
									firstLetter = "#";
								}

								// A letter change closes the previous group at the last row added
								// and starts the next group on the following row; the comparison
								// ignores case, so "a" and "A" share one group.
								if(previousLetter != null && !firstLetter.equalsIgnoreCase(previousLetter)){
									end = rows.size() - 1;
									Object[] tmpIndexItem = {previousLetter.toUpperCase(Locale.UK), start, end};   
									alphabet.add(tmpIndexItem);

									start = end + 1;
								}

								if(!firstLetter.equalsIgnoreCase(previousLetter)){
									rows.add(new Section(firstLetter.toUpperCase(Locale.UK)));
									sections.put(firstLetter.toUpperCase(Locale.UK), start);
								}

								rows.add(new Item(song));
								previousLetter = firstLetter;
							}

							if(previousLetter != null){
								Object[] tmpIndexItem = {previousLetter.toUpperCase(Locale.UK), start, rows.size() - 1};   
								alphabet.add(tmpIndexItem);
							}


							adapter.setRows(rows);
							listView.setAdapter(adapter);
							// Tapping a song row flips its stored status and recolours its button,
							// green for selected and white for not selected; header rows are
							// ignored.
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

								public void onItemClick(AdapterView<?> parent,View v,int position,long id){
									Object itemV = parent.getItemAtPosition(position);
									if(itemV instanceof Item){
										Item item = (Item) parent.getItemAtPosition(position);
										ImageButton positiveButton = (ImageButton) v.findViewById(R.id.positiveButton);

										ItemValue status = items.get(item.song.getSongId()+item.song.getArtist());
										// remove the song from the playlist
										if(status != null && status.status){
											positiveButton.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
											positiveButton.setBackgroundResource(R.drawable.list_round_button_white);
											items.put(item.song.getSongId()+item.song.getArtist(), new ItemValue(false, item.song.getSongId()));
										}
										// add the song to the playlist
										else{
											positiveButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
											positiveButton.setBackgroundResource(R.drawable.list_round_button_green);
											items.put(item.song.getSongId()+item.song.getArtist(), new ItemValue(true, item.song.getSongId()));
										}
										// If any status is true the button ends enabled, and if
										// none is, it ends disabled; false entries seen before the
										// first true one may disable it first, but the true one
										// enables it again.
										boolean trueFound = false;
										for(ItemValue itemValue : items.values()){ 
											if(itemValue.status){
												trueFound = true;
												itemChosen(true);
												break;
											}
											else if(!trueFound){
												itemChosen(false);
											}
										}
									}
								}							
							});
							updateList();
						}

						else{
							showErrorMessage(PlaylistErrorCodes.catalogueEmpty, null, null);
						}
					}
				}
				else{
					// something went wrong
					showErrorMessage(PlaylistErrorCodes.failedToGetCatalogue, null, null);
					// The failure message hides itself after the ErrorTimeout delay.
					errorTimeout = new ErrorTimeout();
					errorTimeout.start();
				}
			}
		});
	}

	/**
	 * initilise the side index so it is being displayed on the side of the android phone. This has some logic
	 * inside it so that it can be displayed in a scrollable fashion so all the letters will be displayed on the list. 
	 */
	public void updateList(){

		// Old letters are always removed, so an empty alphabet leaves the side index blank with no
		// touch listener added.
		sideIndex.removeAllViews();
		indexListSize = alphabet.size();
		if(indexListSize < 1){
			return;
		}

		double delta;
		int tmpIndexListSize = indexListSize;
		// Halving continues until the count fits one letter per 20 pixels: 26 entries in 300
		// pixels gives a limit of 15, 26 halves to 13, delta is 2, and letters 1, 3 and on to 25
		// are drawn; a height of 0 before layout halves to 0, so delta is 1 and all are drawn.
		int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);

		while(tmpIndexListSize > indexMaxSize){
			tmpIndexListSize = tmpIndexListSize / 2;
		}
		if(tmpIndexListSize > 0){
			// Both sizes are ints, so the division truncates before it becomes a double: 30
			// entries over 7 gives a delta of 4.
			delta = indexListSize / tmpIndexListSize;
		}
		else{
			delta = 1;
		}

		for(double count = 1; count <= indexListSize; count = count + delta){

			Object[] tmpIndexItem = alphabet.get((int) count - 1);
			String tmpLetter = tmpIndexItem[0].toString();

			TextView letter = new TextView(this);
			letter.setText(tmpLetter);
			letter.setGravity(Gravity.CENTER);
			letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(getResources().getString(R.string.listHeader)));
			letter.setTextColor(getResources().getColor(R.color.white));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

			letter.setLayoutParams(params);

			sideIndex.addView(letter);
		}

		sideIndexHeight = sideIndex.getHeight();

		// Returning false leaves the touch unconsumed, so it can reach the activity's onTouchEvent
		// and the gesture detector, whose onScroll moves the stored point.
		sideIndex.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v,MotionEvent event){
				sideIndexX = event.getX();
				sideIndexY = event.getY();
				displayListItem();
				return false;
			}
		});
	}

	/**
	 * sets the position within the listView by the instances of the sideIndex. 
	 */
	public void displayListItem(){

		LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		sideIndexHeight = sideIndex.getHeight();

		// With a height of 520 and 26 entries each strip is 20 pixels, so a touch at y 130 selects
		// entry 6 and jumps the list to that letter's header; only the upper bound is checked
		// here.
		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

		if(itemPosition < alphabet.size()){
			Object[] indexItem = alphabet.get(itemPosition);
			if(indexItem[0] != null && sections != null && sections.get(indexItem[0])!=null){
				int subitemPosition = sections.get(indexItem[0]);
				listView.setSelection(subitemPosition);
			}
		}
	}

	/**
	 * Songs are ordered by the upper-cased title followed by artist, so digits and symbols come
	 * before letters; when two songs share that key the map keeps the later one and, as the key is
	 * listed twice, that song appears twice.
	 */
	private List<Song> populateSongs(CatalogueResponse catalogue){
		if(catalogue != null){
			List<Song> list = new ArrayList<Song>();
			Map<String, Song> songHash = new HashMap<String,Song>();

			List<String> songTitleArtist = new ArrayList<String>();

			for(Song song : catalogue.getSongs()){
				String hashKey = (song.getTitle()+song.getArtist()).toUpperCase();  

				songTitleArtist.add(hashKey);
				songHash.put(hashKey, song);

				// Sorting inside the loop leaves the list fully sorted once the last song is
				// added.
				Collections.sort(songTitleArtist);  
			}
			for(String songTitle : songTitleArtist){  
				Song song = songHash.get(songTitle);

				list.add(song);  
			} 

			return list;
		}
		return null;
	}

	@Override
	public boolean catalogueRefresh(){
		// Always reports true; the result arrives later through setCatalogueCallback.
		catalogueService.getCatalogue();
		return true;
	}

	@Override
	public void itemChosen(boolean itemChosen){
		// The text colour mirrors the button state: white when enabled, the title bar colour when
		// disabled.
		if(itemChosen){
			addButton.setEnabled(true);
			// add a bit of color
			addButtonText.setTextColor(getResources().getColor(R.color.white));
		}
		else{
			addButton.setEnabled(false);
			// add a bit of color
			addButtonText.setTextColor(getResources().getColor(R.color.catalogueTitlebarColor));		
		}
	}

	/**
	 * sets the listener that sends the chosen songs to the playlist.
	 */
	private void setAddButtonListener(){
		addButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Sound feedback: Selecting ADD TO PLAYLIST in command bar
				SoundEffects.select.playSound(CatalogueActivity.this);
				// Disabling the button first means a second tap cannot resend until a selection
				// change enables it again.
				itemChosen(false);
				catalogueService.addSongsToPlaylist(getSongsToBeAdded());
				// The analytics event is sent as soon as the request goes out, before the service
				// reports success or failure.
				easyTracker.send(MapBuilder.createEvent("UserAction", "AddToPlaylist", null, null).build());

			}
		});
	}

	@Override
	public void callSuccessCallback(boolean success, int code){
		// Success finishes the activity with addButtonPressed set, so onStop leaves network
		// receive running; failure shows error 8, hides it after the timeout and resets the
		// adapter's pending songs.
		if(success){
			// return to the song picker activity
			addButtonPressed = true;
			finish();
		}
		else{
			showErrorMessage(8, null, null);
			errorTimeout = new ErrorTimeout();
			errorTimeout.start();

			adapter.resetSongsToBeAdded();
		}
	}

	public List<String> getSongsToBeAdded(){
		List<String> songsToBeAdded = new ArrayList<String>();

		// The ids come out in the HashMap's iteration order, not in list order or the order they
		// were chosen.
		for(String key : items.keySet()){
			ItemValue itemValue = items.get(key);
			if(itemValue.status){
				songsToBeAdded.add(itemValue.id);
			}
		}

		return songsToBeAdded;
	}

	//this class controls the scrolling down of the list
	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener{

		/**
		 * The distance is the old position minus the new one, so subtracting it moves the stored
		 * point with the finger; only non-negative points update the selection.
		 */
		@Override
		public boolean onScroll(MotionEvent e1,MotionEvent e2,float distanceX,float distanceY){     
			//get the motion event and by doing this we are getting the position of the motion        
			sideIndexX = sideIndexX - distanceX;               
			sideIndexY = sideIndexY - distanceY;      

			if(sideIndexX >= 0 && sideIndexY >= 0){
				displayListItem();
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	@Override
	public synchronized void setErrorMessageVisibility(int visibility){
		mainErrorMessageLayout.setVisibility(visibility);
		mainErrorMessageLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_error_transition));
		mainErrorMessageLayout.bringToFront();

	}

	@Override
	public void getCatalogue(){
		catalogueService.getCatalogue();
	}
}
