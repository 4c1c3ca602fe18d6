/*
 * Drives the phone's microphone screen. It builds the large mic logos, the player icons, the
 * volume meter and the glow image. It registers itself with the shared ApplicationController for
 * game-state, error and colour callbacks, and reacts to them by choosing a red, blue or grey mic
 * and starting or stopping the audio service. The usual start-up chain is onCreateView, then
 * createConnectionMessage, setImageDetails and chooseMicColour, then a setXxxMic method,
 * startPerformance, setImageGlowAndAudio and startAudio, which launches a VolumeUpdater thread
 * that polls the recorder. The flags activityEnded, paused and errorOccured are shared by the
 * lifecycle methods, errorOccured and disconnect, and decide whether a callback still acts.
 */
package com.draratro.singstar.mic;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralverio.companionutil.CustomLogoClipDrawable;
import com.draratro.singstar.ApplicationController;
import com.draratro.singstar.ConnectionErrorCodes;
import com.draratro.singstar.CustomRelativeLayout;
import com.draratro.singstar.Logger;
import com.draratro.singstar.MainActivityControllerActivity;
import com.draratro.singstar.MicColorState;
import com.draratro.singstar.MicDimensions;
import com.draratro.singstar.PermanentToast;
import com.draratro.singstar.R;
import com.draratro.singstar.RootFragmentInterface;
import com.draratro.singstar.SingstarLogoMicDrawable;
import com.draratro.singstar.StoredSettings;
import com.draratro.singstar.UnbindViews;
import com.draratro.singstar.audio.MicrophoneRecorder;
import com.draratro.singstar.network.ErrorCallback;
import com.draratro.singstar.network.GameStateCallback;
import com.draratro.singstar.network.NetworkException;
import com.draratro.singstar.network.NetworkLatencyCallback;
import com.draratro.singstar.playlist.PlaylistErrorCodes;
import com.draratro.singstar.wga.GameConnectionState;

/**
 * Implements every callback the session uses to talk to the mic screen, plus the volume slider
 * listener, so one instance serves as the receiver for all of them.
 */
public class MicFragment extends Fragment implements NetworkLatencyCallback, GameStateCallback, MicColorState, ErrorCallback, RootFragmentInterface, SeekBar.OnSeekBarChangeListener, MicStartupErrorCallback {

	private final static String	TAG	= "Microphone";

	
	/**
	 * Two screen identifiers with fixed integer codes that getScreen returns, MIC as 0 and VFX as
	 * 1.
	 */
	public enum CurrentScreen
	{
		MIC(0), VFX(1);
		private int screen;

		CurrentScreen(int screen)
		{
			this.screen = screen;
		}

		public int getScreen()
		{
			return screen;
		}
	};
	
	/**
	 * The Application object cast to ApplicationController. Every network, audio and recorder call
	 * in this class goes through it.
	 */
	ApplicationController session;
	
	MicVolumeUI m_volumeMeter;

	/**
	 * Scales the screen size down to the large logo size, for example 1080x1920 pixels gives a
	 * 972x1728 logo.
	 */
	private final double micReductionRatio			= 0.9;
	/**
	 * Replaced with a new instance on every chooseMicColour or resumePerformance call. Its colour
	 * decides whether startPerformance and startAudio act.
	 */
	private SingstarMic singstarMic							= null;
	private boolean gameStarted							= false;

	public static final int APP_VERSION = 0x20001;

	/**
	 * Holds at most one live polling thread. startAudio creates a new one only while this is null,
	 * so every stop path clears it.
	 */
	private VolumeUpdater volumeUpdater;

	RelativeLayout micLogoLayout;

	private ImageView redIcon;
	private ImageView blueIcon;
	private ImageView grayIcon;
	private TextView playerValueBlue;
	private TextView playerValueRed;
	private TextView playerValueGray;
	private TextView connectInformation;
	private TextView latency;
	private Button screenToggle;
	private CurrentScreen currentScreen;

	private RelativeLayout			animationLayout;

	private float width;
	private float height;

	/**
	 * Set in onStop and cleared in onResume. errorOccured uses it to choose between tearing down
	 * now and deferring the error until resume.
	 */
	private boolean paused							= false;

	
	private Toast toast;
	/**
	 * Arms the two-press back exit. The first press clears it, and ExitScreenTimeout sets it again
	 * after 1200 ms.
	 */
	boolean showExitMessage						= true;
	boolean networkStarted							= false;
	boolean alertDialogUp							= false;
	boolean firstNetworkPass						= true;

	private View fragmentView; 

	private RelativeLayout			singstarGlowImageLayout;
	private ImageView				singstarGlowImage;

	private ConnectionStatus		connectionStatus;
	private MicrophoneStatus		microphoneStatus;

	Thread connectionThread;
	Thread updateThread;
	
	TextView connectionMessage;
	private EasyTracker easyTracker;

	private Bitmap					blurAnimBM								= null;

	private boolean					higherMicInserted						= false;

	/**
	 * Set by disconnect, onStop and onDestroy, and cleared in onResume. While set, the setXxxMic
	 * methods do nothing and errorOccured does not disconnect.
	 */
	private boolean					activityEnded							= false;

	/**
	 * While true, endAppMessage ignores the back key entirely.
	 */
	private boolean					blurredImageAffected					= false;

	/**
	 * Set once disconnect has taken a user or default exit route. After that, further disconnect
	 * calls do nothing.
	 */
	private boolean					appEnded								= false;

	private boolean					showVolumeSlider						= false;


	private PermanentToast connectingMessage;

	
	/**
	 * Sleep time in milliseconds for TimeoutIfInPause before it stops the network audio service.
	 */
	private final int				APP_PAUSE_STATE_TIMEOUT					= 15000;
	private boolean					stopApplication							= false;
	private TimeoutIfInPause		timeoutIfInPause;

	/**
	 * Marks an error that arrived while paused, so onResume reports it instead of resuming the
	 * performance.
	 */
	private boolean					errorOccured							= false;
	private boolean					startup									= true;
	/**
	 * Cleared by errorStartingMic. While false, colour changes and startPerformance never start
	 * audio.
	 */
	private boolean					micAvailable							= true;

	private boolean					startedThread							= false;

	private ImageView		singStarMicOnLogoBlue;

	private ImageView		singStarMicOnLogoRed;

	private ImageView		singStarMicOnLogoGray;

	CustomRelativeLayout			overallLayout;
	private SeekBar micVolumeSlider;
	private MainActivityControllerActivity activity;
	
	/**
	 * match accepts a pixel only when each channel differs from FROM_COLOR by less than 3. For
	 * example, (50,180,111) matches but (52,179,110) does not.
	 */
	private final static int THRESHOLD								= 3;
	private final static int[] FROM_COLOR							= { 49, 179, 110 };
	private final static boolean SHOW_DEBUG_MENU					= false;
	private static final float MAX_SOFTWARE_MIC_GAIN                = 8.0f;

	
	@Override
	public void setActivity(MainActivityControllerActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * micLogoLayout is nulled in onDestroy, so this works only between onCreateView and onDestroy.
	 */
	public void addBlurredErrorView(View view)
	{
		micLogoLayout.addView(view);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		fragmentView = inflater.inflate(R.layout.activity_mic, container, false);

		micLogoLayout = (RelativeLayout) fragmentView.findViewById(R.id.singStarMicLogoIdLayout);
		overallLayout = (CustomRelativeLayout) fragmentView.findViewById(R.id.singStarMicLayout);

		connectionMessage = (TextView) fragmentView
		.findViewById(R.id.connectionInformation);
		connectionMessage.setVisibility(View.GONE);

		playerValueBlue = (TextView) fragmentView.findViewById(R.id.playerValueBlue);
		// These three text views are later passed to SingstarLogoMicDrawable. getImageView
		// destroys each cache once the drawable for that colour has been built.
		playerValueBlue.setDrawingCacheEnabled(true);
		playerValueBlue.buildDrawingCache(true);
		playerValueBlue.refreshDrawableState();

		playerValueRed = (TextView) fragmentView.findViewById(R.id.playerValueRed);
		playerValueRed.setDrawingCacheEnabled(true);
		playerValueRed.buildDrawingCache(true);
		playerValueRed.refreshDrawableState();

		playerValueGray = (TextView) fragmentView.findViewById(R.id.playerValueGray);
		playerValueGray.setDrawingCacheEnabled(true);
		playerValueGray.buildDrawingCache(true);
		playerValueGray.refreshDrawableState();

		micVolumeSlider = (SeekBar) fragmentView.findViewById(R.id.micVolumeSlider);
		micVolumeSlider.setOnSeekBarChangeListener(this);
		// At 50 out of 100, onProgressChanged computes a gain of exactly 1.0. session is assigned
		// only below, so a callback fired by setProgress here returns at its null check.
		micVolumeSlider.setMax(100);
	    micVolumeSlider.setProgress(50);
	    micVolumeSlider.setVisibility(View.INVISIBLE);
		
		session = (ApplicationController) getActivity()
		.getApplication();

		// setActivity may already have supplied the activity. Otherwise the session's controller
		// is used.
		if (activity == null) 
			activity = session.getActivityController();

		session.setMicColorState(this);

		singstarGlowImageLayout = (RelativeLayout) fragmentView.findViewById(R.id.singStarGlowImageLayout);
		animationLayout = (RelativeLayout) fragmentView.findViewById(R.id.singStarMicAnimationLayout);



		float scale = activity.getApplicationContext().getResources()
				.getDisplayMetrics().density;

		int shift = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");

		if (resourceId > 0) {
			shift = getResources()
					.getDimensionPixelSize(resourceId);
		}

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		width  = metrics.widthPixels;

		height = metrics.heightPixels;

		// set player value text size to same height of image
		RelativeLayout.LayoutParams blueParams = (RelativeLayout.LayoutParams) playerValueBlue
				.getLayoutParams();
		// Both sizes come from the screen height: the text box is as wide as the logo and half as
		// tall.
		blueParams.height = (int) (height * MicDimensions.singstarLogoWidth / 2);
		blueParams.width = (int) (height * MicDimensions.singstarLogoWidth);

		RelativeLayout.LayoutParams redParams = (RelativeLayout.LayoutParams) playerValueRed
				.getLayoutParams();
		redParams.height = (int) (height * MicDimensions.singstarLogoWidth / 2);
		redParams.width = (int) (height * MicDimensions.singstarLogoWidth);

		RelativeLayout.LayoutParams grayParams = (RelativeLayout.LayoutParams) playerValueGray
				.getLayoutParams();
		grayParams.height = (int) (height * MicDimensions.singstarLogoWidth / 2);
		grayParams.width = (int) (height * MicDimensions.singstarLogoWidth);

		overallLayout.setScreenWidth((int) width);

		double singstarLiveLogoHeight =  height*micReductionRatio;
		double singstarLiveLogoWidth = width*micReductionRatio;

		// One LayoutParams instance is shared by all three large logos. Each is bottom-aligned,
		// centred and 90% of the screen in each dimension, so they overlap exactly.
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
				(int) (singstarLiveLogoWidth), (int) (singstarLiveLogoHeight));
		relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);



		singStarMicOnLogoBlue = new ImageView(activity.getApplicationContext());
		singStarMicOnLogoBlue.setScaleType(ImageView.ScaleType.FIT_XY);

		singStarMicOnLogoBlue.setAdjustViewBounds(true);

		singStarMicOnLogoBlue.setLayoutParams(relParams);
		singStarMicOnLogoBlue.setImageDrawable(
				AssetLoader.getDrawable("mic_large_blue.png", activity.getAssets()));
		// All three logos start hidden. setRedMic, setBlueMic or setGreyMic later reveals exactly
		// one.
		singStarMicOnLogoBlue.setVisibility(View.GONE);
		micLogoLayout.addView(singStarMicOnLogoBlue);

		singStarMicOnLogoRed = new ImageView(activity.getApplicationContext());
		singStarMicOnLogoRed.setScaleType(ImageView.ScaleType.FIT_XY);
		singStarMicOnLogoRed.setLayoutParams(relParams);

		singStarMicOnLogoRed.setAdjustViewBounds(true);
		singStarMicOnLogoRed.setImageDrawable(
				AssetLoader.getDrawable("mic_large_red.png", activity.getAssets()));
		singStarMicOnLogoRed.setVisibility(View.GONE);
		micLogoLayout.addView(singStarMicOnLogoRed);

		singStarMicOnLogoGray = new ImageView(activity.getApplicationContext());
		singStarMicOnLogoGray.setScaleType(ImageView.ScaleType.FIT_XY);

		singStarMicOnLogoGray.setAdjustViewBounds(true);

		singStarMicOnLogoGray.setLayoutParams(relParams);
		singStarMicOnLogoGray.setImageDrawable(
				AssetLoader.getDrawable("mic_large_gray.png", activity.getAssets()));
		singStarMicOnLogoGray.setVisibility(View.GONE);
		micLogoLayout.addView(singStarMicOnLogoGray);

		// Filled in by chooseMicColour with the mic it creates.
		microphoneStatus			= new MicrophoneStatus();

		activity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// From here on the session may call startStopGame, errorOccured and the colour methods on
		// this fragment.
		session.setGameStateCallback(this, true);
		session.setErrorCallback(this);

		// This must run after the three logos are added, because it brings them to the front and
		// creates singstarGlowImage, which later code assumes is non-null.
		setVolumeMeterSettings();
		connectionMessage.setVisibility(View.VISIBLE);
		connectionMessage.setVisibility(View.GONE);
		// Builds the player icons on the UI thread. That in turn selects the mic colour from the
		// session's current status.
		createConnectionMessage(1, session.getMicColorStatus());
		
		return fragmentView;
	}
	
	/**
	 * Rebuilds the mic from a colour code: 1 is red and 0 is blue, and any other code leaves the
	 * colour as SingstarMic sets it. Only a running game starts audio, and startPerformance acts
	 * only for red or blue.
	 */
	private void resumePerformance(int colourStatus, boolean pausedState) {			
		singstarMic 					= new SingstarMic();
			
			if (colourStatus == 1)
			{
				singstarMic.colour			= SingstarMic.MicColour.RED;
			}
			else if (colourStatus == 0)
			{
				
				singstarMic.colour			= SingstarMic.MicColour.BLUE;
			}
		
			if(session.isGameRunning())
				startPerformance(true, true, pausedState);
	}
	
	private boolean match(int pixel) {
        return Math.abs(Color.red(pixel) - FROM_COLOR[0]) < THRESHOLD &&
                Math.abs(Color.green(pixel) - FROM_COLOR[1]) < THRESHOLD &&
                Math.abs(Color.blue(pixel) - FROM_COLOR[2]) < THRESHOLD;
    }
	
	/**
	 * The status-bar height is used as a vertical offset only when the session reports the task
	 * bar at the top. Otherwise the offset stays 0.
	 */
	private void setVolumeMeterSettings(){
		
		int shift = 0;
		if(session.getTaskBarAtTop())
		{			
			int resourceId = getResources().getIdentifier("status_bar_height",
					"dimen", "android");	
			if (resourceId > 0) {
				shift = getResources()
						.getDimensionPixelSize(resourceId);
			}	

		} else {
			shift=0;
		}


		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		double screenWidth = metrics.widthPixels;
		double screenHeight = metrics.heightPixels;

		double singstarLiveLogoWidth = screenWidth*micReductionRatio;
		double singstarLiveLogoHeight =  screenHeight*micReductionRatio;

		// The meter is added before the glow image, and the calls below then raise the logos and
		// finally the glow, so the glow sits above the logos.
		m_volumeMeter = new MicVolumeUI(activity, (int) screenWidth, (int) screenHeight, shift,
				(float)singstarLiveLogoWidth, (float)singstarLiveLogoHeight);
		micLogoLayout.addView(m_volumeMeter);
		micLogoLayout.setVisibility(View.VISIBLE);

		singstarGlowImage = getSingstarGlowImage(singstarLiveLogoWidth, singstarLiveLogoHeight, (int)screenWidth, shift, (int)screenHeight);
		micLogoLayout.addView(singstarGlowImage);
		
		singStarMicOnLogoBlue.bringToFront();
		singStarMicOnLogoRed.bringToFront();
		singStarMicOnLogoGray.bringToFront();
		singstarGlowImage.bringToFront();
		// The glow stays hidden until setImageGlowAndAudio shows it for a red or blue mic.
		singstarGlowImage.setVisibility(View.INVISIBLE);

	}
		
	/**
	 * Places the glow relative to the top edge of the logo. Example for a 1080x1920 screen with no
	 * offset and a 1728-pixel logo: top edge 192, height ceil(293.4) = 294, stem 971.4 and width
	 * ceil(503.9) = 504. The margins are then left 540 - 252 = 288 and top 192 + 684.5, truncated
	 * to 876.
	 */
	private ImageView getSingstarGlowImage(double singstarLiveLogoWidth, double singstarLiveLogoHeight, int screenWidth, int  shift, int screenHeight)
	{
		double glowImageWidth;
		double glowImageHeight;
		int shiftFromBottom = screenHeight - shift - (int)singstarLiveLogoHeight;
			
		ImageView singStarGlowImageView = new ImageView(activity);
		singStarGlowImageView.setImageDrawable(
				AssetLoader.getDrawable("microphone_logo_glow.png", activity.getAssets()));
			
		singStarGlowImageView.setScaleType(ImageView.ScaleType.FIT_START);
		
		//WARNING: MAGIC NUMBERS
		double micStemWidth = 0.56216901540756225*singstarLiveLogoHeight;
		glowImageHeight = Math.ceil(0.16977272927761078*singstarLiveLogoHeight);
		glowImageWidth = (Math.ceil(0.51875001192092896*micStemWidth));
		
		RelativeLayout.LayoutParams glowImageParams = new RelativeLayout.LayoutParams((int)glowImageWidth, (int)glowImageHeight);
		// screenWidth/2 is integer division before ceil, so an odd width such as 1081 gives 540.
		glowImageParams.setMargins((int)Math.ceil(screenWidth/2) - (int)Math.ceil(glowImageWidth/2.0)   , (int)(shiftFromBottom + 0.39612674713134766*singstarLiveLogoHeight), 0, 0);
		
		singStarGlowImageView.setLayoutParams(glowImageParams);
		return singStarGlowImageView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This start-up work runs only once per fragment instance, even if the activity is
		// recreated around it.
		if(firstNetworkPass){

				if (session.isGameRunning()) 
				{
					resumePerformance(session.getMicColorStatus(), false);
				}
			
			// A background thread clears the activity's transition flag after one second.
			Thread thread = new Thread(new Runnable() 
			{

				@Override
				public void run() {
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (activity != null)
						activity.setActivityInTransition(false);

				}
			});
			thread.start();

			if (activity != null)
				activity.setHelpLayoutVisibility(View.GONE);
			
			// If the network is already down on arrival, the fragment goes straight to the
			// network-error disconnect path.
			if(!session.isNetworkRunning()){
				disconnect(ConnectionErrorCodes.NETWORK_ERROR_DISCONNECT);
			}
			firstNetworkPass = false;

		}
	}
	
	/**
	 * When connected, this starts the receive thread and network service, and a NetworkException
	 * is routed to errorOccured. When not connected, it records NO_CONNECTION and stops the game.
	 */
	private void setNetworkState(boolean connected, boolean showMessage) {
		
		if (connected) {
			try {
				session.startReceiveThread();
				session.startNetworkService();
				
				networkStarted = true;
			} catch (NetworkException e) {
				errorOccured("Error occured starting receive thread", null, null);
			}

			if (showMessage)
				createConnectionMessage(0, -1);

		} else {
			connectionStatus = ConnectionStatus.NO_CONNECTION;
			if (showMessage)
				createConnectionMessage(2, -1);
			stopGame();
		}
	}
	
	/**
	 * The UI reset is posted to the UI thread. Nulling volumeUpdater does not interrupt that
	 * thread; its loop ends once session.isRecording() turns false.
	 */
	private void stopGame()
	{
		if (!higherMicInserted)
			session.stopAudioService();
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				volumeUpdater = null;
				m_volumeMeter.setVolume(-1);
				singstarGlowImage.setVisibility(View.INVISIBLE);
						
				gameStarted = false;
			}
		});
	}
	
	
	private void setNetworkSystem(String address)
	{

		session.setNetworkSystem(null, address, 12000, 12050);
				
	}
	
	/**
	 * activityEnded is set first, so colour and error callbacks racing with teardown see the
	 * fragment as ended before the fields below are nulled.
	 */
	@Override
	public synchronized void onDestroy()
	{
		super.onDestroy();

		activityEnded = true;
		
		UnbindViews.unbindDrawables(overallLayout);

		// The updater is interrupted here, so it stops even while recording continues.
		if (volumeUpdater != null) {
			volumeUpdater.interrupt();
			volumeUpdater = null;
		}
		startedThread = false;
		if (blurAnimBM != null && !blurAnimBM.isRecycled())
			blurAnimBM.recycle();
		
		session.setIsPeerStateMessageBeforeMic(false);
		session.resetMicCallback();
		
		if (connectingMessage != null)
			connectingMessage.stopToast();
		
		if (singstarMic != null) {
			singstarMic.colour = null;
			singstarMic = null;
		}
		
		m_volumeMeter 						= null;
		connectionStatus 					= null;
		microphoneStatus 					= null;
		micLogoLayout 						= null;
		easyTracker							= null;
	}	
	
	@Override
	public void onPause()
	{
		super.onPause();
		
	}

	
	/**
	 * This acts only when a colour has been chosen, which sets CONNECTED_SERVICE, and onStop has
	 * run since. Without a stored error, it clears activityEnded, restarts the performance and
	 * resumes network receive; otherwise it reports the error now.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (connectionStatus == ConnectionStatus.CONNECTED_SERVICE && paused) {

			paused = false;
			if (!errorOccured) 
			{
				activityEnded = false;
				
				resumePerformance(session.getMicColorStatus(), false);
				session.pauseNetworkReceive(false);
				paused = false;
			} else if (errorOccured || session.getErrorOccured()) {
				activityEnded = false;
				errorOccured("Phone out of range for too long.", null, null);
			}
		}
	}
	
	/**
	 * The screen-view hit is sent only on the first start of this instance. Activity start and
	 * stop tracking happens on every start and stop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
	    if(getActivity() != null)
	    {
	        easyTracker = EasyTracker.getInstance(getActivity());
	        easyTracker.activityStart(getActivity());
            if (startup)
            {
            	startup = false;
    	        easyTracker.set(Fields.SCREEN_NAME, "Microphone");
    	        easyTracker.send(MapBuilder.createAppView().build());
            }
	    }
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		session.stopAudioService();
		
		// Network receive is paused only if the fragment has not already ended. For example, after
		// disconnect it is not.
		if (!activityEnded)
			session.pauseNetworkReceive(true);
		
		activityEnded = true;
		volumeUpdater = null;
		paused = true;
		EasyTracker.getInstance(session).activityStop(getActivity());
	}
	

	@Override
	public synchronized void errorOccured(String message, GameConnectionState.GameErrorCode errorCode, GameConnectionState.UnderlyingErrorType underlyingErrorType)
	{		
		// A live error logs two analytics events and tears down through disconnect. Because disconnect
		// sets activityEnded, a second error does not repeat this.
		if (!activityEnded && !paused)
		{
			if (!activityEnded)
			{
				easyTracker.send(MapBuilder
					    .createEvent("SessionEvent",     // Event category (required)
					                 "ConnectionLost",  // Event action (required)
					                 null,   // Event label
					                 null)            // Event value
					    .build());
				easyTracker.send(MapBuilder
					    .createEvent("SessionEvent",     // Event category (required)
					                 "ConnectionClosed",  // Event action (required)
					                 null,   // Event label
					                 null)            // Event value
					    .build());
				
				disconnect(ConnectionErrorCodes.NETWORK_ERROR_DISCONNECT);
				networkStarted = false;
			}
		}
		
		// While paused, the session callbacks are detached and errorOccured is recorded, so
		// onResume reports the error rather than resuming.
		if (paused)
		{
	        session.setMicColorState(null);
	        session.setGameStateCallback(null, false);
	        session.setErrorCallback(null);

	        errorOccured = true;
		}
	}
	
	/**
	 * Returns true except when a higher-priority mic is inserted and switchToDiscovery returns
	 * false. Only the user and default routes set appEnded; the other two return early and leave
	 * it false.
	 */
	private boolean disconnect(int connectionErrorCode)
	{
		boolean connected = true;
		
		if (!appEnded) {
			session.setMicColorState(this);
			
			Logger.Info(TAG, "Mic Fragment not ended.");
					
			activityEnded = true;

			if (connectionErrorCode == ConnectionErrorCodes.USER_DISCONNECT) {
				// The transition runs on a new thread, and the callbacks are detached only after
				// setTransitionAnimation returns.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						activity.setTransitionAnimation(R.color.singstarLogoRed, false,
								ApplicationController.Screen.MAINMENU, null, true);
						session.setMicColorState(null);
						session.setGameStateCallback(null, false);
						session.setErrorCallback(null);
						
						Logger.Info(TAG, "Got to Mic end screen.");
					}
				});
				thread.start();
			} else if (connectionErrorCode == ConnectionErrorCodes.HIGHER_PRIORITY_MIC_INSERTED) {
				boolean connectionLost = activity.switchToDiscovery(true, connectionErrorCode, false, false, false, false);
				if (connectionLost) {
					session.setMicColorState(null);
					session.setGameStateCallback(null, false);
			        session.setErrorCallback(null);
			        return connected;
				}
				return false;
			} else if (connectionErrorCode == ConnectionErrorCodes.NETWORK_ERROR_DISCONNECT) {
				
		        // Stops audio and the meter, clears the end-screen overlay, detaches the error
		        // callback and shuts down the network audio service.
		        startPerformance(false, false, false);
		        this.activity.setEndScreenOverlay(null);
		        session.setErrorCallback(null);
		        session.stopNetworkAudioService(true, true, false);
		        return connected;
			} else
				activity.switchToMainMenuPage();
			
			appEnded = true;
		}
		return connected;
	}
	
	public void setBlurredImageAffected(boolean status)
	{
		blurredImageAffected = status;
	}



	@Override
	public synchronized void startStopGame(boolean start)
	{
		// start must be final or effectively final to be read inside the posted runnable. Stopping
		// goes through setNetworkState so the no-connection status and message are applied.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				if (start)
					startGame();
				else 
					setNetworkState(false, true);
			}
		});
	}

	/**
	 * Every key is reported as handled. Only the back key does anything.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK)
			endAppMessage();

	    return true;
	}

	/**
	 * Exit takes two back presses: the first shows a toast and starts the 1200 ms re-arm timer,
	 * and a second press inside that window cancels the toast and disconnects as a user exit.
	 */
	public void endAppMessage()
	{
		if (!blurredImageAffected) {
			
			if (showExitMessage) {
				showExitMessage = false;
				LayoutInflater inflater = activity.getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast_layout,
						(ViewGroup) activity.findViewById(R.id.toast_layout_root));

				Drawable drawable = getResources().getDrawable(R.drawable.background_toast);
				drawable.setAlpha(120);

				layout.setBackgroundDrawable(drawable);

				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText(R.string.ID_BACK_OUT_MESSAGE);

				toast = new Toast(activity.getApplicationContext());
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();

				new ExitScreenTimeout().start();
			} else {
				if (toast != null) {
					toast.cancel();
				}
				disconnect(ConnectionErrorCodes.USER_DISCONNECT);
			}			
		}
	}
	
	public class ExitScreenTimeout extends Thread {

		@Override
		public void run() {

			try {
				Thread.sleep(1200);
				showExitMessage = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}
	
	@Override
	public synchronized boolean chooseMicColour(final int colourStatus) {
		if (redIcon == null || blueIcon == null || grayIcon == null)
			return false;
		
		Logger.Info(TAG, "Choose Color" + String.valueOf(colourStatus));

		singstarMic = new SingstarMic();
	
		if (colourStatus == 1)
		{
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setRedMic();
					}
				});
			}
		} else if (colourStatus == 0) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						setBlueMic();
					}
				});
			}
		} else {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setGreyMic();
					}
				});
			}
		}

		int storeColor;
		if (colourStatus == 1)
			storeColor = 1;
		else if (colourStatus == 0)
			storeColor = 0;
		else
			storeColor = -1;

		// onResume requires this status before it will resume anything.
		connectionStatus = ConnectionStatus.CONNECTED_SERVICE;

		SharedPreferences preferences = activity.getSharedPreferences("MIC_SETTINGS",
				0);
		StoredSettings.setMicColor(preferences, storeColor);
		
		microphoneStatus.singstarMic	= singstarMic;

		return true;
	}
	
	/**
	 * Runs on the UI thread. It does nothing once the fragment has ended, shows only the red logo
	 * and icon, and starts audio only if the mic is usable and a game is running.
	 */
	private synchronized void setRedMic()
	{
		if (!activityEnded){
			singstarMic.colour			= SingstarMic.MicColour.RED;

			singStarMicOnLogoBlue.setVisibility(View.INVISIBLE);
			singStarMicOnLogoGray.setVisibility(View.INVISIBLE);
			singStarMicOnLogoRed.setVisibility(View.VISIBLE);
			redIcon.setVisibility(View.VISIBLE);
			grayIcon.setVisibility(View.INVISIBLE);
			blueIcon.setVisibility(View.INVISIBLE);
			redIcon.bringToFront();
			micVolumeSlider.bringToFront();
			if (micAvailable){
				if (activity != null)
					activity.hideErrorMessage(null, null, 400, false);
				if (session.isGameRunning())
					startPerformance(true, true, false);
			}
		}	    
	}
	
	private synchronized void setBlueMic()
	{
		if (!activityEnded){
			singstarMic.colour			= SingstarMic.MicColour.BLUE;
		

			singStarMicOnLogoRed.setVisibility(View.INVISIBLE);
			singStarMicOnLogoGray.setVisibility(View.INVISIBLE);
			m_volumeMeter.setVisibility(View.VISIBLE);
			singStarMicOnLogoBlue.setVisibility(View.VISIBLE);
			redIcon.setVisibility(View.INVISIBLE);
			grayIcon.setVisibility(View.INVISIBLE);
			blueIcon.setVisibility(View.VISIBLE);
			blueIcon.bringToFront();
			micVolumeSlider.bringToFront();
			if (micAvailable){
				if (activity != null)
					activity.hideErrorMessage(null, null, 400, false);
				if (session.isGameRunning())
					startPerformance(true, true, false);
			}
		}
		
	}
	
	/**
	 * Grey means no player slot is assigned. It hides the slider, shows the unassigned message and
	 * stops any performance instead of starting one.
	 */
	public synchronized void setGreyMic()
	{
		if (!activityEnded){
			singstarMic.colour		= SingstarMic.MicColour.GREY;

			singStarMicOnLogoRed.setVisibility(View.INVISIBLE);
			m_volumeMeter.setVisibility(View.VISIBLE);
			singStarMicOnLogoBlue.setVisibility(View.INVISIBLE);
			singStarMicOnLogoGray.setVisibility(View.VISIBLE);
			redIcon.setVisibility(View.INVISIBLE);
			blueIcon.setVisibility(View.INVISIBLE);
			grayIcon.setVisibility(View.VISIBLE);
			grayIcon.bringToFront();
			micVolumeSlider.setVisibility(View.INVISIBLE);
			
			if (micAvailable) {
				activity.showErrorMessage(PlaylistErrorCodes.micUnassigned, null, null);
				startPerformance(false, false, false);
			} 
		}
	}
	
	private void startGame()
	{
		session.startAudioService(false, this);
		gameStarted = true;
	}
	
	@Override
	public void setNetworkLatency(final long latencyValue)
	{
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
			}
		});
	}
	
	/**
	 * Only colourStatus affects the result here. The icons themselves are built on the UI thread.
	 */
	private void createConnectionMessage(int status, int colourStatus) {
		connectionMessage.setVisibility(View.GONE);

		LayoutInflater inflater = activity.getLayoutInflater();
		inflater.inflate(R.layout.toast_layout,
				(ViewGroup) activity.findViewById(R.id.toast_layout_root));

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				setImageDetails(colourStatus);
			}
		});

	}
	
	/**
	 * Builds all three icons, but only the one matching scoresColorStatus animates; the others are
	 * created fully clipped-in and invisible. The colour is then chosen from the session's current
	 * status, not from this argument.
	 */
	private synchronized void setImageDetails(int scoresColorStatus)
	{
		boolean isScoresUIBlue = (scoresColorStatus == 0);
		blueIcon =  getImageView(0, isScoresUIBlue);
		playerValueRed.setVisibility(View.GONE);
		
		boolean isScoresUIRed = (scoresColorStatus == 1);
		redIcon =  getImageView(1, isScoresUIRed);
		playerValueBlue.setVisibility(View.GONE);
		
		boolean isScoresUIGray = (scoresColorStatus != 0 && scoresColorStatus != 1);
		grayIcon =  getImageView(-1, isScoresUIGray);
		playerValueGray.setVisibility(View.GONE);

		chooseMicColour(session.getMicColorStatus());
	}

	/**
	 * Codes map as 1 to red with the P2 label, 0 to blue with P1, and anything else to grey with
	 * no text. The icon is logo-width wide and logo-width plus tail tall, inset from the top-left
	 * by the buffer.
	 */
	private ImageView getImageView(int color, boolean shouldStartAnimation)
	{
		SingstarLogoMicDrawable logoDrawable;
		if (color == 1) {
			playerValueRed
					.setText(getResources().getString(R.string.ID_P2_ICON));
			int colorVal = R.color.red;
			playerValueRed.setBackgroundColor(activity.getResources().getColor(
					colorVal));

			logoDrawable = new SingstarLogoMicDrawable(
					activity.getApplicationContext(), (int) width,
					(int) height, playerValueRed, colorVal);

		} else if (color == 0) {
			playerValueBlue
					.setText(getResources().getString(R.string.ID_P1_ICON));
			int colorVal = R.color.blue;
			playerValueBlue.setBackgroundColor(activity.getResources().getColor(
					colorVal));

			logoDrawable = new SingstarLogoMicDrawable(
					activity.getApplicationContext(), (int) width,
					(int) height, playerValueBlue, colorVal);

		} else {
			playerValueGray.setText("");
			int colorVal = R.color.grey;
			playerValueGray.setBackgroundColor(activity.getResources().getColor(
					colorVal));

			logoDrawable = new SingstarLogoMicDrawable(
					activity.getApplicationContext(), (int) width,
					(int) height, playerValueGray, colorVal);

		}

	    ImageView iconView = new ImageView(activity.getApplicationContext());
		RelativeLayout.LayoutParams relParams =
		new RelativeLayout.LayoutParams((int)(height * MicDimensions.singstarLogoWidth),
				(int)(height * MicDimensions.singstarLogoWidth + height * MicDimensions.singstarLogoTail));		
		
		relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		relParams.setMargins((int) (height * MicDimensions.singstarLogoBuffer),
				(int)(height * MicDimensions.singstarLogoBuffer), 0, 0);
		

		final CustomLogoClipDrawable clipDrawable = 
				new CustomLogoClipDrawable(logoDrawable, Gravity.TOP | Gravity.LEFT, 2, (int)(height * MicDimensions.singstarLogoWidth + height * MicDimensions.singstarLogoTail), (int)width, 3, false);

		// Reveals the logo over 800 ms by driving the clip level from 0 to 10000, the full
		// drawable level range; halfway through, the level is 5000.
		Animation anim = new Animation()
		{
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t)
		    {
		        super.applyTransformation(interpolatedTime, t);
		        clipDrawable.setLevel((int) (interpolatedTime * 10000));
		    }
		}; 			    
		anim.setDuration(800);
		
		iconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

 		// Icons that should not animate are set to the full level and hidden.
 		if (!shouldStartAnimation)
		{
			clipDrawable.setLevel(10000);
			iconView.setVisibility(View.INVISIBLE);
		}
		
		iconView.setLayoutParams(relParams);

		if (color == 0) {
			playerValueBlue.destroyDrawingCache();
		} else if (color == 1) {
			playerValueRed.destroyDrawingCache();
		} else {
			playerValueGray.destroyDrawingCache();
		}

		iconView.setImageDrawable(clipDrawable);
		iconView.startAnimation(anim);
		overallLayout.addView(iconView);
		iconView.bringToFront();

		return iconView;
	}

	/**
	 * Starting needs both start and a usable mic, and it acts only for red or blue. Any other
	 * case, including start while the mic is unavailable, stops the updater and audio and hides
	 * the glow.
	 */
	@Override
	public synchronized void startPerformance(final boolean start,
			final boolean resume, final boolean pausedState) {

		if (start && micAvailable) 
		{						
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (singstarMic != null
							&& singstarMic.colour == SingstarMic.MicColour.RED) {
						// This is already on the UI thread, where runOnUiThread runs the inner
						// runnable immediately.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run()
							{
								setImageGlowAndAudio(resume, pausedState);
							}
						});

					} else if (singstarMic != null
							&& singstarMic.colour == SingstarMic.MicColour.BLUE) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() 
							{
								setImageGlowAndAudio(resume, pausedState);
							}
						});
					}
				}
			});
		}

		else 
		{
			Logger.Info(TAG, "End Performance");

			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() {

					if (volumeUpdater != null) {
						volumeUpdater.interrupt();
						volumeUpdater = null;
					}
					session.stopAudioService();
					singstarGlowImage.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
	
	public synchronized void setImageGlowAndAudio(boolean resume, boolean pausedState)
	{
		singstarGlowImage.setVisibility(View.VISIBLE);
		startAudio(resume, pausedState);
	}
	
	// Starts the audio service for a red or blue mic and the volume meter updates
	public void startAudio(boolean resume, boolean pausedState)
	{
		// The audio service is told to resume only when both resume and pausedState are true.
		if (singstarMic != null	&& (singstarMic.colour == SingstarMic.MicColour.BLUE || singstarMic.colour == SingstarMic.MicColour.RED))
		{
			if (resume && pausedState)
				session.startAudioService(true, this);
			else
				session.startAudioService(false, this);
			
			
			if (volumeUpdater == null) 
			{
				volumeUpdater = new VolumeUpdater(m_volumeMeter);
				volumeUpdater.start();
			}
		}
	}
	
	/**
	 * Keeps its own reference to the meter, so onDestroy nulling the outer field does not affect a
	 * running loop.
	 */
	private class VolumeUpdater extends Thread {
		MicVolumeUI m_volumeMeter;

		VolumeUpdater(MicVolumeUI volumeMeter) {
			m_volumeMeter = volumeMeter;
		}

		int			counter	= 0;

		@Override
		public void run() {
			if (session == null || m_volumeMeter == null)
				return;

			m_volumeMeter.setVolume(0);

			if (session == null || session.recorder == null)
				return;

			// The divisor scales the level to the meter. For example, a maximum of 32767 gives
			// round(64.25) = 64, and a level of 7680 gives 7680 / 64 / 12 = 10.
			double maxAmplitude = session.recorder.getMaxAmplitude();

			final int amplitudeDivisor = (int) Math.round(maxAmplitude / 510.0);

			try {
				// Polls every 100 ms until recording stops or the thread is interrupted, whether
				// during the sleep or at the check after it. Both exits reach the final
				// setVolume(-1).
				while (session != null && session.isRecording()) {
					if (counter > 11)
						counter = 0;

					Thread.sleep(100);

					if (isInterrupted())
						break;

					if (session != null) {
						double level = session.recorder.getLastLevel();
						final int finalAmplitudeLevel = (int) Math.round(level
								/ amplitudeDivisor / 12);
						if (m_volumeMeter != null){
							m_volumeMeter.setVolume(finalAmplitudeLevel);
						}
					}

					counter++;
				}
			} catch (InterruptedException e) {
			}

			m_volumeMeter.setVolume(-1);
		}
	}
	
	/**
	 * Holds the mic chosen by chooseMicColour.
	 */
	public static class MicrophoneStatus
	{
		public SingstarMic singstarMic			= null;
		public boolean connected				= false;
	}
	
	/**
	 * After 15 seconds, this stops the network audio service and sets stopApplication. An
	 * interrupt or any other exception during the wait ends it silently, with nothing stopped.
	 */
	private class TimeoutIfInPause extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				Thread.sleep(APP_PAUSE_STATE_TIMEOUT);
				session.stopNetworkAudioService(true, true, true);
				timeoutIfInPause = null;
				stopApplication = true;
			} catch (Exception e) 
			{				
			}
		}
	}
	
	/**
	 * Menu checks reflect the recorder's current string options. Without a recorder, the five
	 * recorder items are disabled, but the volume-control item stays enabled.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getActivity().getMenuInflater().inflate(R.menu.debug_menu, menu);
		
		MenuItem menuDebugTone = menu.findItem(R.id.debug_tone);
		MenuItem menuFilteringNearest = menu.findItem(R.id.filtering_nearest);
		MenuItem menuFilteringLinear = menu.findItem(R.id.filtering_linear);
		MenuItem menuFilteringSinc = menu.findItem(R.id.filtering_sinc);
		MenuItem menuAutoGain = menu.findItem(R.id.auto_gain);
		MenuItem menuVolumeControl = menu.findItem(R.id.show_volume_control);

		MicrophoneRecorder recorder = session.recorder;
		if (recorder != null) {
			menuDebugTone.setChecked(recorder.getOption("DEBUGTONE").equals("ON"));
			
			String filtering = recorder.getOption("FILTERING");
			if (filtering.equals("NEAREST"))
				menuFilteringNearest.setChecked(true);
			if (filtering.equals("LINEAR"))
				menuFilteringLinear.setChecked(true);
			if (filtering.equals("SINC"))
				menuFilteringSinc.setChecked(true);
			menuAutoGain.setChecked(recorder.getOption("AUTOGAIN").equals("ON"));
			
			menuVolumeControl.setChecked(showVolumeSlider);
		} else {
			menuDebugTone.setEnabled(false);
	        menuFilteringNearest.setEnabled(false);
	        menuFilteringLinear.setEnabled(false);
	        menuFilteringSinc.setEnabled(false);
	        menuAutoGain.setEnabled(false);
		}
		
		Logger.Info(TAG, "Creating context menu");
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// With a recorder present, every item, including unknown ones, reports true. Without one,
		// nothing changes and false is returned.
		boolean resultOfSelection = false;
		
		MicrophoneRecorder recorder = session.recorder;
		if (recorder != null) {
			switch (item.getItemId()) {
		        case R.id.debug_tone:
		        	recorder.setOption("DEBUGTONE", "TOGGLE");
		            resultOfSelection = true;
		            break;
		            
		        case R.id.filtering_nearest:
		        	recorder.setOption("FILTERING", "NEAREST");
		        	resultOfSelection = true;
		            break;
		            
		        case R.id.filtering_linear:
		        	recorder.setOption("FILTERING", "LINEAR");
		        	resultOfSelection = true;
		            break;
		            
		        case R.id.filtering_sinc:
		        	recorder.setOption("FILTERING", "SINC");
		        	resultOfSelection = true;
		            break;
		            
		        case R.id.auto_gain:
		        	recorder.setOption("AUTOGAIN", "TOGGLE");
		        	resultOfSelection = true;
		            break;
		            
		        case R.id.show_volume_control:
		        	showVolumeSlider = ! showVolumeSlider;
		        	micVolumeSlider.setVisibility(showVolumeSlider ? View.VISIBLE : View.GONE);
		        	resultOfSelection = true;
		            break;
		        
		        default:
		        	resultOfSelection = true;
		        	break;
			}
		}
		
		return resultOfSelection;
	}
	
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
		if (session == null)
			return;
		
		MicrophoneRecorder recorder = session.recorder;
		if (recorder != null)
		{
			// The gain curve joins at 1.0 in the middle. Up to half, it is e^(2f)/e, rising from
			// about 0.368; for example, progress 25 gives about 0.607. Above half, it is
			// 8^(2(f-0.5)); for example, progress 75 gives about 2.83, and progress 100 gives 8.0.
			float fraction = ((float) progress)
					/ ((float) micVolumeSlider.getMax());
			float newGain = 1.0f;
			if 	(fraction > 0.5f)
			{
				newGain = (float) Math.exp(Math.log(MAX_SOFTWARE_MIC_GAIN)*2.0f*(fraction-0.5f));
			}
			else
			{
				newGain = (float) (Math.exp(fraction*2.0f)/Math.E);
			}
			recorder.setOption("GAIN", Float.toString(newGain));
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{}

	/**
	 * The performance is stopped before micAvailable is cleared. Afterwards, colour choices skip
	 * their start/stop step, and startPerformance(true, ...) takes its stop branch.
	 */
	@Override
	public void errorStartingMic() {
		if (activity != null) {
			startPerformance(false, false, false);
			activity.showErrorMessage(PlaylistErrorCodes.micFailed, null, null);
			micAvailable = false;
		}
		
	}
}
