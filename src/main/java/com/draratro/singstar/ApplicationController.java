/*
 * Central application object that sits between the network service, the microphone recorder,
 * analytics and whichever UI screen is active. It registers itself with NetworkService for game
 * state, mic state, slot listings, errors, mic colour and current-song events. It records the
 * values it needs, such as free slots, current song, mic colour and whether a game is running, so
 * later screens can read them. It then forwards each event to the UI callback set at that moment,
 * if any. onCreate builds the network service and analytics once; a session is started with
 * setNetworkSystem, then startNetworkService, which creates fresh packet queues, then
 * startAudioService, whose packet handler fills the audio queue in use at that moment.
 * stopNetworkAudioService tears the session down and clears the game-state and error callbacks, so
 * screens must register them again for the next session.
 */
package com.draratro.singstar;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.draratro.singstar.anim.TransitionAnimationUtil;
import com.draratro.singstar.audio.MicrophoneAudioRecorder;
import com.draratro.singstar.audio.MicrophoneNativeRecorder;
import com.draratro.singstar.audio.MicrophonePacketHandler;
import com.draratro.singstar.audio.MicrophoneRecorder;
import com.draratro.singstar.mainmenu.MainMenuFragment;
import com.draratro.singstar.mainmenu.SlotListings;
import com.draratro.singstar.mainmenu.SlotListingsCallback;
import com.draratro.singstar.mic.MicStartupErrorCallback;
import com.draratro.singstar.network.CodeSequenceCallback;
import com.draratro.singstar.network.ConnectionStateMachine;
import com.draratro.singstar.network.DisconnectPacket;
import com.draratro.singstar.network.ErrorCallback;
import com.draratro.singstar.network.GameStateCallback;
import com.draratro.singstar.network.MicStateCallback;
import com.draratro.singstar.network.NetworkConnectedCallback;
import com.draratro.singstar.network.NetworkException;
import com.draratro.singstar.network.NetworkLatencyCallback;
import com.draratro.singstar.network.NetworkService;
import com.draratro.singstar.network.NetworkUtil;
import com.draratro.singstar.network.Packet;
import com.draratro.singstar.network.PacketTime;
import com.draratro.singstar.network.TelemetryHelper;
import com.draratro.singstar.playlist.CatalogueRefreshCallback;
import com.draratro.singstar.playlist.CurrentPlayingSongCallback;
import com.draratro.singstar.playlist.FileCache;
import com.draratro.singstar.playlist.ImageLoader;
import com.draratro.singstar.playlist.PlaylistRefreshCallback;
import com.draratro.singstar.wga.AnalyticsEnvs;
import com.draratro.singstar.wga.AnalyticsPacketGenerator;
import com.draratro.singstar.wga.AnalyticsSignatureGenerator;
import com.draratro.singstar.wga.GameConnectionState.GameErrorCode;
import com.draratro.singstar.wga.GameConnectionState.GameState;
import com.draratro.singstar.wga.GameConnectionState.UnderlyingErrorType;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements MicColorState and ErrorCallback itself so that NetworkService always talks to this
 * object. The real UI receivers are kept in fields and can be swapped or cleared without touching
 * the network side.
 */
public class ApplicationController extends Application implements GameStateCallback, CodeSequenceCallback, MicColorState, ErrorCallback, SlotListingsCallback, MicStateCallback, CatalogueRefreshCallback, PlaylistRefreshCallback, CurrentPlayingSongCallback {
	private final String TAG = ApplicationController.class.getSimpleName();
	
	/*****
	 * 
	 *  audio settings
	 * 
	 * ******/
	//native recording code is used below Lollipop
	private static final boolean USE_NATIVE_AUDIO_IN = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    /***
    * audio record
    ****/
	public static final int QUEUE_SIZE = 32;

	/**
	 * 16000 samples per second, mono, 16-bit PCM gives 16000 × 1 × 2 = 32000 bytes of audio per
	 * second.
	 */
	private static final int AUDIO_RECORD_SAMPLE_RATE = 16000;
	private static final int AUDIO_RECORD_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int AUDIO_RECORD_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	
	///holds audio packets that should be sent over the network
	LinkedBlockingQueue<PacketTime> audioPacketQueue = new LinkedBlockingQueue<PacketTime>(QUEUE_SIZE);
	///holds message packets that should be sent over network
	LinkedBlockingQueue<Packet> messagePacketQueue = new LinkedBlockingQueue<Packet>(QUEUE_SIZE);
	
	/**
	 * UI receiver for game start/stop and performance events; the network service calls this
	 * object, which forwards here only while the field is non-null.
	 */
	private GameStateCallback gameStateCallback = null;
    private CodeSequenceCallback codeSequenceCallback = null;
    private NetworkConnectedCallback networkConnectedCallback = null;
	
	private FileCache fileCache;
	
	///network component
	private NetworkService networkService;
	
	///microphone recorder
	public MicrophoneRecorder recorder;
	
	/**
	 * UI receiver of mic colour choices; the network service is handed this object instead, so
	 * chooseMicColour can record micColorStatus first.
	 */
	private MicColorState micColorState;
	///total number of microphone slots available to connect to
	private int totalAvailableMicSlots;
	///current number of microphone slots available for connection
	private int totalFreeMicSlots;
		
	///will be one of the integers in MicColors, to indicate the mic colour is selected as blue or red
	public int micColorStatus;

	///current screen that the user is viewing
	private Screen currentScreen;
	
	///set once the first application screen has started
	private boolean firstApplicationScreen;
	
	private MicStateCallback micStateCallback;
	
	private MainActivityControllerActivity activityController;
	
	private boolean catalogueActivityError;
	
	private MainMenuFragment mainMenuFragment;
	
	private ErrorCallback errorCallback;
	
	/**
	 * Negative values mean no colour is in use: isMicSettingsDisabled tests only for disabled
	 * (-2), while 0 and 1 are the two selectable colours.
	 */
	public class MicColors {
		public static final int disabled = -2;
		public static final int higherPriority = -1; //another phone has a higher priority
		public static final int blue = 0;
		public static final int red = 1;
	}
	
	/**
	 * Values are powers of two apart from NO_FUNCTIONALITY; getFunctionalityString maps only MIC
	 * and PLAYLIST to their own labels, so VFX gets the same label as NO_FUNCTIONALITY.
	 */
	public class FunctionalitySelect {
		public static final int NO_FUNCTIONALITY = -1;
		public static final int MIC = 1;
		public static final int VFX = 2;
		public static final int PLAYLIST = 4;
	}
	
	public enum Screen{
		PIN_ENTRY, MICROPHONE, DISCOVERY, MAINMENU, PLAYLIST;
	}
	
	///game session id received from the game
	private String gameSession;
		
    private String sessionId;
    private AnalyticsPacketGenerator analyticsPacketGenerator;
    private ConnectionStateMachine connectionStateMachine;
    
    ///screen size
    private int height;
    private int width;

	private Handler audioHandler;
	private CatalogueServiceCreator serviceCreator;
	private TransitionAnimationUtil transitionAnimationUtil;
	private PlaylistRefreshCallback playlistRefreshCallback;

	private SlotListings slotListings;

	private String ipAddress;
	private boolean gameRunning;
	
	public void pauseNetworkReceive(boolean pause){
		networkService.pauseNetworkReceive(pause);
	}
	
	public void setFirstApplicationScreenStarted(){
		firstApplicationScreen = true;
	}
	
	public boolean getFirstApplicationScreenStarted(){
		return firstApplicationScreen;
	}
	
	public void setWidth(int w){
		width = w;
	}
	
	public int getWidth(){
		return width;
	}
	
	public void setHeight(int h){
		height = h;
	}
	
	public int getHeight(){
		return height;
	}
	
	/**
	 * Defaults to the task bar at the top until a screen reports otherwise.
	 */
	private boolean taskBarTop = true;
	public  void setTaskBarAtTop(boolean value){
		taskBarTop = value;
	}
	public boolean getTaskBarAtTop(){
		return taskBarTop;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		transitionAnimationUtil = new TransitionAnimationUtil(this);
		
		fileCache = new FileCache(this);
		
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);

		// The network service is built with the initial queues, but startNetworkService replaces
		// them before sending starts, so these first queues only matter if sending begins some
		// other way.
		networkService = new NetworkService(getApplicationContext(), audioPacketQueue, messagePacketQueue, NetworkUtil.getMacAddress(wm), this, this);
		
		networkService.setSlotListings(this);
	
		gameStateCallback = null;
		
		firstApplicationScreen = false;
		
		slotListings = null;
		
		mainMenuFragment = null;
		
		networkService.setGameStateCallback(this);
		networkService.setMicState(this);		
		networkService.setCurrentPlayingCallback(this);
		// The mic starts disabled until a colour is chosen through chooseMicColour.
		micColorStatus = MicColors.disabled;
				
		///set up user id and analytics
		SharedPreferences app_preferences = getSharedPreferences("hasRunBefore", MODE_PRIVATE);
		// The user id is created only when none is stored, then kept in the "hasRunBefore"
		// preferences. commit writes it synchronously, so the same id is reused on later launches.
		String userId = app_preferences.getString("userId", null);
        if (userId == null) {
        	String uuid = UUID.randomUUID().toString();   
        	app_preferences = getSharedPreferences("hasRunBefore", MODE_PRIVATE);
    		SharedPreferences.Editor editor = app_preferences.edit();	    
    		editor.putString("userId", uuid);
    		editor.commit();
    		
    		userId = uuid;
        }
        
        PackageManager pm = getPackageManager();
        PackageInfo pInfo;
        // Stays "undefined" if the package lookup fails; otherwise it becomes
        // versionName:versionCode, for example "2.1" and 7 give "2.1:7".
        String version = "undefined";
        try {
        	pInfo = pm.getPackageInfo(getPackageName(), 0);
        	String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            version = versionName+":"+versionCode;
		} catch (NameNotFoundException e) {
		}
        
        // Unlike the user id, the session id is new on every process start.
        sessionId = UUID.randomUUID().toString();
        
        AnalyticsSignatureGenerator sigGen = new AnalyticsSignatureGenerator(AnalyticsEnvs.prod);
        analyticsPacketGenerator = new AnalyticsPacketGenerator(sigGen, sessionId, getBaseContext(),  new TelemetryHelper(this), userId, version);

        // The bootstrap message is generated before the connection state machine exists, so it is
        // sent without any connection state.
        analyticsPacketGenerator.generateBootstrapMessage();
        
        connectionStateMachine = new ConnectionStateMachine(analyticsPacketGenerator);
        
        analyticsPacketGenerator.setFunctionality(getFunctionalityString(FunctionalitySelect.NO_FUNCTIONALITY));
        
        gameSession = null;
	}
	/**
	 * -1 means no song is playing; startPerformance(false) and resetCurrentlyPlayingSong put it
	 * back.
	 */
	private int currentPlayingSong = -1;
	private CurrentPlayingSongCallback currentPlayingSongCallback;
	@Override
	public void setCurrentPlayingSong(int entryId){
		currentPlayingSong = entryId;
		if(currentPlayingSongCallback != null)
			currentPlayingSongCallback.setCurrentPlayingSong(entryId);
	}
	
	public void setCurrentPlayingSongCallback(CurrentPlayingSongCallback callback){
		currentPlayingSongCallback = callback;
	}
	
	public int getCurrentPlayingSong(){
		return currentPlayingSong;
	}
	
	/**
	 * Maps each GameState value one-to-one onto the matching state machine call; any other value
	 * leaves the machine unchanged.
	 */
	public void setConnectionState(GameState connectionState) {
		switch (connectionState) {
			case stateClosed:
			connectionStateMachine.gameStateClosed();
			break;
		    case stateInitiated:
			connectionStateMachine.gameStateInitiated();
			break;
		    case stateOpened:
			connectionStateMachine.gameStateOpened();
			break;
		    case stateChallenged:
			connectionStateMachine.gameStateChallenged();
			break;
		    case stateCodeSubmitted:
			connectionStateMachine.gameStateCodeSubmitted();
			break;
		    case stateCodeRejected:
			connectionStateMachine.gameStateCodeRejected();
			break;
		    case stateEstablished:
			connectionStateMachine.gameStateEstablished();
			break;
		    default:
			break;
		}
	}
	
	@Override
	public void setSongHasStopped(int entryid){
		if(currentPlayingSongCallback != null)
			currentPlayingSongCallback.setSongHasStopped(entryid);
	}
	public void resetCurrentlyPlayingSong(){
		currentPlayingSong = -1;
	}
	
	
	/**
	 * A new ImageLoader is built on each call; none is cached here.
	 */
	public ImageLoader getImageLoader(){
		return new ImageLoader(this);
	}
	
	public void setActivityController(MainActivityControllerActivity activityController){
		this.activityController = activityController;
	}
	
	public MainActivityControllerActivity getActivityController(){
		return activityController;
	}
	
	public void setCatalogueActivityErrorOccured(boolean value){
		this.catalogueActivityError = value;
	}
	public boolean getCatalogueActivityError(){
		return catalogueActivityError;
	}
	public void setMicStateCallback(MicStateCallback callback){
		this.micStateCallback = callback;
	}
	
	/**
	 * 
	 * @param gameIdStr - session id received from the game, passed on to analytics.
	 */
	public void setGameSessionId(String gameIdStr) {
		this.gameSession = gameIdStr;
		// Analytics events after this carry the game session until an error or
		// stopNetworkAudioService sets it back to null.
		analyticsPacketGenerator.setGameSession(gameSession);
	}
	
	/**
	 * Maps a FunctionalitySelect value to an analytics label, for example PLAYLIST (4) gives
	 * "STRFeatureOptionPlaylist", and any unknown value gives "STRFeatureOptionNone".
	 */
	private String getFunctionalityString(int feature) {
		String ret;
		switch(feature) {
		case FunctionalitySelect.MIC:
			ret = "STRFeatureOptionMicrophone";
			break;
		case FunctionalitySelect.PLAYLIST:	
			ret = "STRFeatureOptionPlaylist";
			break;
		case FunctionalitySelect.NO_FUNCTIONALITY:
		default:
			ret = "STRFeatureOptionNone";
			break;
		}
		return ret;
	}
	
	/**
	 * Sets number of free and available mic slots and forwards them to the mic state callback
	 * @param totalFreeSlots - number of free mic slots
	 * @param totalAvailableSlots - total number of available mic slots
	 */
	@Override
	public void setMicState(int totalFreeSlots, int totalAvailableSlots){
		// The callback runs before the fields are updated, so getTotalFreeMicSlots called from
		// inside it still returns the previous value.
		if(micStateCallback != null){
			micStateCallback.setMicState(totalFreeSlots, totalAvailableSlots);
		}
		totalFreeMicSlots = totalFreeSlots;
		totalAvailableMicSlots = totalAvailableSlots;
	}
	
	public int getTotalFreeMicSlots(){
		return totalFreeMicSlots;
	}
	
	public int getTotalAvailableMicSlots(){
		return totalAvailableMicSlots;
	}
	
	public TransitionAnimationUtil getTransitionAnimationUtil(){
		return transitionAnimationUtil;
	}
	
	public void setMainMenuFragment(MainMenuFragment functionalityFragment){
		this.mainMenuFragment = functionalityFragment;
	}
	
	private int currentFunctionality;
	
	/**
	 * Sends the choice to the game and updates the analytics label so later analytics events
	 * report the new feature.
	 */
	public void sendFunctionalityMessage(int functionality){
		currentFunctionality = functionality;
		networkService.sendFunctionalityMessage(functionality);
		String functionalityStr = getFunctionalityString(functionality);
		analyticsPacketGenerator.setFunctionality(functionalityStr);
	}
	
	public void setCurrentScreen(Screen currentScreen){
		this.currentScreen = currentScreen;
	}
	
	
	public Screen getCurrentScreen(){
		return currentScreen;
	}
		
	public void setMicColorState(MicColorState micColorState) {
		this.micColorState = micColorState;
		// Registers this object, not the argument, so mic colour events always pass through
		// chooseMicColour.
		networkService.setMicColorState(this);
	}
	
	public void setGameStateCallback(GameStateCallback callback, boolean setNetwork){
		this.gameStateCallback = callback;
		// With setNetwork true, this object is registered with the network service again, in case
		// another receiver was set there directly.
		if(setNetwork)
			networkService.setGameStateCallback(this);
	}
	public void setIsPeerStateMessageBeforeMic(boolean flag){
		networkService.setIsPeerStateMessageBeforeMic(flag);
	}
	public void setIsFunctionalitySetToMic(boolean flag){
		networkService.setIsFunctionalitySetToMic(flag);
	}
	
	/**
	 * Sets the UI callback that receives network errors.
	 */
	synchronized public void setErrorCallback(ErrorCallback errorCallback){
		this.errorCallback = errorCallback;
		// The network service reports to this object, so errorOccured can close the connection
		// state and analytics session before the UI hears of the error.
		networkService.setErrorCallback(this);
	}
	public void setGameSequenceCallbacks(CodeSequenceCallback callback, NetworkConnectedCallback callback2){
		codeSequenceCallback = callback;
		networkConnectedCallback = callback2;
		// Unlike the other callbacks, these go straight to the network service with no screen
		// check from this class in between.
		networkService.setGameSequenceCallback(codeSequenceCallback, networkConnectedCallback);
	}

	public void startReceiveThread(){
		networkService.startReceiveThread();
	}
	
	/**
	 * Creates the packet queues and starts the network service.
	 * @throws NetworkException 
	 */
	public void startNetworkService() throws NetworkException{
		try {
			
			// New queues on every start drop any packets left from an earlier session; each holds
			// at most QUEUE_SIZE (32) entries.
			audioPacketQueue = new LinkedBlockingQueue<PacketTime>(QUEUE_SIZE);
			messagePacketQueue = new LinkedBlockingQueue<Packet>(QUEUE_SIZE);
			
			// Audio must be started after this call, because MicrophonePacketHandler keeps the
			// audio queue it is given and would otherwise feed the old one.
			networkService.setPacketQueue(audioPacketQueue, messagePacketQueue);
			
			networkService.startSendThread(true);
		} catch (NetworkException e) {
			
			// Reports the failure as a dropped connection, which closes the state machine and
			// reaches the UI if an error callback is set. A new NetworkException is then thrown so
			// the caller also stops.
			errorOccured(
					"Error connecting",
					GameErrorCode.connectionDropped,
					UnderlyingErrorType.generalSocketError);
			
			throw new NetworkException("network Error");
			
		}
		
	}
	/**
	 * Stops startAudioService from creating a second recorder; cleared again by stopAudioService.
	 */
	private boolean audioStarted = false;
	/**
	 * Starts recording microphone audio into the audio packet queue
	 */
	public void startAudioService(boolean startCounter, MicStartupErrorCallback micErrorCallback){
		if(!audioStarted){
			
			// The handler is bound to the audio queue present now, with the same capacity limit of
			// 32.
			audioHandler = new MicrophonePacketHandler(audioPacketQueue, this, QUEUE_SIZE);
	
			boolean isNativeLibLoaded = MicrophoneNativeRecorder.nativeLibraryAvailable();
			// The native recorder is used only below Lollipop and only when its library loaded;
			// every other case takes the Java AudioRecord path.
			if (USE_NATIVE_AUDIO_IN && isNativeLibLoaded) {
				recorder = new MicrophoneNativeRecorder(getBaseContext(), analyticsPacketGenerator, audioHandler, AUDIO_RECORD_SAMPLE_RATE);
			} else {
				
				if (USE_NATIVE_AUDIO_IN && isNativeLibLoaded == false) {
				Logger.Error(TAG, "Native library failed to load, reverting to Java path.");
				}
				// With startCounter, the value saved from the last recorder's stop is passed on;
				// otherwise the recorder is built without it.
				if(startCounter)
					recorder = new MicrophoneAudioRecorder(analyticsPacketGenerator, this, AUDIO_RECORD_SAMPLE_RATE, AUDIO_RECORD_CHANNELS, AUDIO_RECORD_ENCODING,  audioHandler, counter, this, micErrorCallback);
				else
					recorder = new MicrophoneAudioRecorder(analyticsPacketGenerator, this, AUDIO_RECORD_SAMPLE_RATE, AUDIO_RECORD_CHANNELS, AUDIO_RECORD_ENCODING,  audioHandler, this, micErrorCallback);
			}
			recorder.start();
			audioStarted = true;
		}
	}
	
	public void resetMicCallback(){
		if(recorder != null)
			recorder.resetCallback();
	}
	
	//value returned by the recorder when stopped, handed to the next recorder when started with a counter
	private int counter = 0;
	
	public synchronized void stopAudioService(){
		if(recorder != null) {
			// Keeps the value returned by stop so a later startAudioService(true, ...) can hand it
			// to the next recorder.
			counter = recorder.stop();
			audioStarted = false;


			// Resets the network byte count together with the recorder, so the next recording
			// starts counting from zero.
			networkService.resetTotalBytesSentOnNetwork();
		}
	}
	
	public synchronized void stopNetworkAudioService(boolean stopRecorder, boolean stopReceive,boolean setState){

		// stopRecorder only decides whether a DisconnectPacket is sent; the recorder itself is
		// stopped when stopReceive is true.
		if(stopRecorder){
			networkService.sendDisconnectPacket(new DisconnectPacket());
		}
		
		// The connection state is closed and the analytics game session cleared on every call,
		// whatever the flags.
		setConnectionState(GameState.stateClosed);
		if(setState){
			// With setState, a disconnection is reported with no error code, and the analytics
			// feature goes back to none.
			connectionStateMachine.sendDisconnectionError(null, null);
			analyticsPacketGenerator.setFunctionality(getFunctionalityString(FunctionalitySelect.NO_FUNCTIONALITY));
		}
		analyticsPacketGenerator.setGameSession(null);

		networkService.stop();
		
		if(stopReceive)
			stopAudioService();
		
		// Screens must call setGameStateCallback and setErrorCallback again before the next
		// session, or those events are dropped here.
		gameStateCallback = null;
		errorCallback = null;
	}
	
	/***
	 * 
	 * sets the latency callback and address of the network system, and creates the catalogue service creator
	 * 
	 *****/
	public void setNetworkSystem(NetworkLatencyCallback callback, String ipAddress, int port, int tcpPort){
		this.ipAddress = ipAddress;
		
		networkService.setNetworkSystem(callback, ipAddress, port, tcpPort);
		
		//Use to download the actual catalog
		serviceCreator = new CatalogueServiceCreator(this.ipAddress);
		networkService.setCatalogueCallbacks(serviceCreator);
	}
	
	public CatalogueServiceCreator getCatalogueServiceCreator(){
		if(serviceCreator != null){
			return serviceCreator;
		}
		else{
			// Without setNetworkSystem, a new creator is returned on every call and is not stored,
			// so nothing it caches survives.
			return new CatalogueServiceCreator(ipAddress);
		}
	}
	
	public String getIpAddress(){
		return ipAddress;
	}

	public boolean isRecording() {
        return recorder.isRecording();
	}
	/**
	 * Stays true after any error until resetErrorOccured is called, even when no UI callback was
	 * set to hear it.
	 */
	private boolean errorOccured = false;
	
	public void resetErrorOccured(){
		errorOccured = false;
	}
	
	public boolean getErrorOccured(){
		return errorOccured;
	}
	
	@Override
	synchronized public void errorOccured(String message, GameErrorCode errorCode,
			UnderlyingErrorType underlyingErrorType) {
		// The flag is set first in every case. State changes happen only when an error callback
		// exists and errorCode is non-null; with a null code, only the message reaches the UI.
		errorOccured = true;
		if (errorCallback != null) {
	        if (errorCode != null) {
	            setConnectionState(GameState.stateClosed);
	            connectionStateMachine.sendDisconnectionError(errorCode, underlyingErrorType);

	            gameSession = null;
	            analyticsPacketGenerator.setGameSession(null);
	            analyticsPacketGenerator.setFunctionality(getFunctionalityString(FunctionalitySelect.NO_FUNCTIONALITY));
	        }
			errorCallback.errorOccured(message, errorCode, underlyingErrorType);
		}
	}

	@Override
	public void startStopGame(boolean start) {
		// Taken before stopping, which clears the callback, so the UI still hears of the stop.
		GameStateCallback callback = gameStateCallback;
		// A stop sends the disconnect packet, stops audio and reports the closed state through
		// stopNetworkAudioService before the UI is told.
		if (start == false) {
			stopNetworkAudioService(true, true, true);
		}
		
		if(callback != null){
			callback.startStopGame(start);
		}
	}

	@Override
	public boolean chooseMicColour(int colorStatus){
		// The status is recorded even when no UI receiver is set; the return value says whether
		// one was told.
		micColorStatus = colorStatus;
		boolean notNull = false;
		if(micColorState != null){
			micColorState.chooseMicColour(colorStatus);
			notNull = true;
		}
		return notNull;
	}
	
	public int getMicColorStatus(){
		return micColorStatus;
	}
	
	public boolean isMicSettingsDisabled() {
        return micColorStatus == MicColors.disabled;
	}
	
	public void disableMicSettings() {
		// Also marks the game as not running, so isGameRunning is false until the next
		// startPerformance(true).
		micColorStatus = MicColors.disabled;
		gameRunning = false;
	}
	
	@Override
	public void startPerformance(boolean start, boolean neverStarted, boolean ingameAdvert) {
		if(gameStateCallback != null){
			// The UI hears of the change before the song is marked stopped, so during its callback
			// getCurrentPlayingSong still returns the ending song.
			gameStateCallback.startPerformance(start, neverStarted, ingameAdvert);
		}
		if(!start){
			// The stop is forwarded with the current entry id, which may be -1 if no song was set.
			setSongHasStopped(currentPlayingSong);
			currentPlayingSong = -1;
		}
		gameRunning = start;
	}
	
	public boolean isGameRunning(){
		return gameRunning;
	}
	

	@Override
	public boolean setSlotListings(SlotListings slotListings) {
		// Listings are kept even with no main menu shown, so a menu opened later can read them
		// with getSlotListings.
		this.slotListings = slotListings;
		if(mainMenuFragment != null){
			return mainMenuFragment.setSlotListings(slotListings);
		}
		return false;
	}

	@Override
	public SlotListings getSlotListings() {
		return slotListings;
	}
	
	public boolean isNetworkRunning(){
		return networkService.isNetworkRunning();
	}
	
	@Override
	public boolean initiateCodeSequence() {
		boolean ret = false;
		// Code sequences are passed on only while the discovery screen is showing; otherwise this
		// returns false.
		if(currentScreen == Screen.DISCOVERY && codeSequenceCallback != null)
			ret = codeSequenceCallback.initiateCodeSequence();
		return ret;
	}
	
	public void sendConnectionCode(String code){
		try {
			networkService.sendConnectionCode(code);
		} catch (NetworkException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void errorConnecting(int errorCode) {
		// Connection errors reach the UI only on the discovery or PIN entry screens; on any other
		// screen they are dropped.
		if((currentScreen == Screen.DISCOVERY  || currentScreen == Screen.PIN_ENTRY) && codeSequenceCallback != null)
			codeSequenceCallback.errorConnecting(errorCode);
	}

	@Override
	public boolean catalogueRefresh() {
		boolean update = false;
		if(serviceCreator != null){
			// Returns false when setNetworkSystem has not yet created a service creator.
			update = serviceCreator.catalogueRefresh();
		}
		return update;
	}

	@Override
	synchronized public boolean playListRefresh() {
		boolean update = false;
		if(playlistRefreshCallback != null)
		{
			update = playlistRefreshCallback.playListRefresh();
		}
		return update;
	}
	
	synchronized public void setPlaylistRefreshCallback(PlaylistRefreshCallback callback){
		playlistRefreshCallback = callback;
		// The network service also gets the callback directly, not through this object.
		networkService.setPlaylistRefreshCallback(callback);
	}
}
