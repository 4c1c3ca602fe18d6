/*
 * Builds and runs the app's main menu: a square two-by-two grid holding the logo and three
 * selectable cells (microphone, playlist, help), each sized from the screen width held by the
 * ApplicationController session. onCreateView builds the cells through setLayoutType, which
 * combines getImageLayout and getAmalgamatedLayout and then pins each cell with a fixed view id.
 * setListener records each selectable cell's LayoutSet so disableView can find it by item name.
 * Touching a cell highlights it, and releasing it lets selectFunctionality send analytics, clear
 * the session callbacks and ask the activity to change screen. The session calls back through
 * setMicState, setSlotListings and errorOccured; an error that arrives while the menu is paused or
 * destroyed is stored and replayed in onResume, and two timer threads share boolean fields with
 * the UI thread.
 */
package com.draratro.singstar.mainmenu;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.draratro.singstar.ApplicationController;
import com.draratro.singstar.ApplicationController.Screen;
import com.draratro.singstar.AutoResizeTextView;
import com.draratro.singstar.Logger;
import com.draratro.singstar.MainActivityControllerActivity;
import com.draratro.singstar.R;
import com.draratro.singstar.SoundEffects;
import com.draratro.singstar.UnbindViews;
import com.draratro.singstar.mic.AssetLoader;
import com.draratro.singstar.network.ErrorCallback;
import com.draratro.singstar.network.MicStateCallback;
import com.draratro.singstar.network.NetworkUtil;
import com.draratro.singstar.wga.GameConnectionState;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the three session callback interfaces; onCreateView registers it for errors and mic
 * state, and resetCallbackHandlers clears those registrations again when a choice is made or the
 * app is left.
 */
public class MainMenuFragment extends Fragment implements SlotListingsCallback,ErrorCallback,MicStateCallback
{	
    private String TAG = "MainMenuFragment";
    private ApplicationController session;
    private Typeface graphik_medium;
    private View fragmentView;
    /**
     * Set through setActivity or, if still null when the view is built, taken from the session;
     * used for assets, resources, screen transitions and the exit toast.
     */
    private MainActivityControllerActivity activity;
    /**
     * Counters shown in the player row of the microphone and playlist cells; getAmalgamatedLayout
     * creates them while onCreateView builds the grid, so they are null before that and the add
     * and remove methods below check for it.
     */
    private PlayerNumbersCounter microphonePlayers;
    private PlayerNumbersCounter playlistPlayers;
    private int taskbarHeight;
    /**
     * Extra height of the logo cell as a fraction of its width: with a screen width of 1080 px the
     * logo cell is 432 px wide and ceil(432 + 432 * 0.214) = 525 px tall, against 432 px for the
     * dummy cell beneath it.
     */
    private float ratioOfSingstarImagePoint = 0.214f;
    private Map<String, LayoutSet> layoutList;
    private ImageButton singstarLogo;
    private final int MAX_NUMBER_OF_PLAYERS = 4;
    /**
     * Capacities passed to the PlayerNumbersCounter of each cell: four for the playlist and, on
     * the next line, two for the microphone.
     */
    private final int MAX_NUMBER_OF_PLAYLIST_USERS = 4;
    private final int MAX_NUMBER_OF_MIC_USERS = 2;
    private int height;
    private int width;
    private RelativeLayout overallLayout;
    private RelativeLayout rootFunctionalityLayout;
    private RelativeLayout singstarLogoLayout;
    /**
     * Source of generated view ids; nextLayoutId increments before returning, so the first
     * generated id is 11 and none clashes with the fixed ids 1 to 5 that pin the grid cells.
     */
    private int layoutCounter = 10;
    private int layoutIndex = 0;
    private Toast toast;
    /**
     * Set once a choice that leaves the menu is made; while it is true, setMicState does not
     * re-enable the microphone cell, and ScreenDisableTime clears it again after the help screen
     * opens.
     */
    private boolean activityEnded = false;
    private Thread screenDisableTime;
    /**
     * True when the next back press should show the exit toast rather than leave; endAppMessage
     * clears it and ScreenTimeout sets it again.
     */
    private boolean showExitMessage = true;
    protected EasyTracker easyTracker;
    private boolean functionalityChosen = false;
    /**
     * Records that the last mic state reported no free slot, so ScreenDisableTime keeps the
     * microphone cell disabled when it re-enables the rest of the menu.
     */
    private boolean functionalityDisabled = false;
    /**
     * When true, onCreateView disables the playlist cell right after building it.
     */
    private boolean disablePlaylist = false;
    
    
    /**
     * These three names are both the asset images loaded into the cells and the keys that
     * setListener, disableView, setBorder and setPlayerPressedColors compare with equals to tell
     * the cells apart.
     */
    private final String INFO = "info.png";
    private final String PLAYLIST = "playlist.png";
    private final String MICROPHONE = "microphone.png";

    
    /**
     * Set by errorOccured when an error arrives while the fragment is paused, destroyed or
     * detached; onResume checks it and replays the error.
     */
    private boolean errorOccured = false;
    
    /**
     * True between onStop and the next onResume; while it is set, errorOccured stores errors
     * instead of acting on them.
     */
    private boolean paused = false;
    
    /**
     * Set by selectFunctionality; while it is true, onStop leaves network receiving running
     * because another screen is taking over.
     */
    private boolean itemChosen = false;
    
    private enum FunctionText
    {
        MICROPHONE,
        PLAYLIST,
        INFO;
    }
    
    /**
     * Item codes for setLayoutType, distinct from view ids: the microphone cell (code 1) gets id 2
     * and the playlist cell (code 2) gets id 3.
     */
    public interface PlayerNumberItems
    {
        public static final int MICROPHONE = 1;
        public static final int PLAYLIST = 2;
    }
    
    /**
     * Adds the remaining codes so the switch statements reach all five through one type; the help
     * cell (code 3) gets view id 4, the logo (code 4) id 1 and the dummy cell (code 5) id 5.
     */
    public interface FullFunctionalityItems extends PlayerNumberItems
    {
        public static final int DUMMY_LAYOUT = 5;
        public static final int INFO = 3;
        public static final int LOGO = 4;
    }

    public MainMenuFragment()
    {   
    }
    
    /**
     * Optional; onCreateView falls back to the session's activity controller when this was not
     * called first.
     */
    public void setActivity(MainActivityControllerActivity activity)
    {
        this.activity = activity;
    }
    
    private int nextLayoutId()
    {
        layoutCounter++;
        return layoutCounter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.main_menu, container, false);
        
        // Registers the fragment with the session as the main menu and as the error callback;
        // resetCallbackHandlers undoes both when a choice is made.
        session = (ApplicationController)getActivity().getApplication();
        if (activity == null) activity = session.getActivityController();
        session.setMainMenuFragment(this);
        session.setErrorCallback(this);
        activity.setActivityInTransition(false);
        rootFunctionalityLayout = (RelativeLayout)fragmentView.findViewById(R.id.root_functionality_layout);
        overallLayout = (RelativeLayout)fragmentView.findViewById(R.id.overall_layout2);
        rootFunctionalityLayout.setBackgroundColor(Color.WHITE);
        
        taskbarHeight = 0;
        width = session.getWidth();
        height = session.getHeight();
        layoutList = new HashMap<String, LayoutSet>();
        
        // Makes the grid a square 80% of the screen width, indented 10% from the left and centred
        // vertically: for a 1080 x 1920 px screen it is 864 px square, with a 108 px left margin
        // and a (1920 - 864) / 2 = 528 px top margin.
        LayoutParams params = (LayoutParams) rootFunctionalityLayout.getLayoutParams();
        int layoutBuffer = (int) (width * 0.1);
        int layoutWidth = (int) (width * 0.8);
        int paddingFromTop = (int)((height - (width * 0.8))/ 2);
        params.width = layoutWidth;
        params.height = layoutWidth;
        params.setMargins(layoutBuffer, paddingFromTop, 0, 0);
        
        ShapeDrawable rect = getBorder(true);

        // Loaded before the cells are built, as their labels take it.
        graphik_medium = Typeface.createFromAsset(activity.getAssets(), "fonts/Graphik_Medium.otf");
        playlistPlayers = null;
        microphonePlayers = null;
        
        // setMicState uses microphonePlayers directly, so it may only run after the microphone
        // cell has been built below.
        session.setMicStateCallback(this);
        session.setIsFunctionalitySetToMic(false);
        // Cells are built as dummy, microphone, help, playlist, logo; RelativeLayout resolves the
        // id rules at layout time, and the logo comes last and is brought to the front because it
        // is taller than the dummy square it covers and reaches into the row below.
        setLayoutType(FullFunctionalityItems.DUMMY_LAYOUT,rect);
        rect = getBorder(true);
        setLayoutType(PlayerNumberItems.MICROPHONE,rect);
        rect = getBorder(true);
        setLayoutType(FullFunctionalityItems.INFO,rect);
        rect = getBorder(true);
        setLayoutType(PlayerNumberItems.PLAYLIST,rect);
        rect = getBorder(true);
        setLayoutType(FullFunctionalityItems.LOGO,rect);
        singstarLogo.bringToFront();
        singstarLogoLayout.bringToFront();
        
        // Seeds the microphone cell from the session's current free and available mic slots, then
        // the playlist counter from the current slot listings, so the menu is correct before any
        // callback arrives.
        setMicState(session.getTotalFreeMicSlots(),session.getTotalAvailableMicSlots());
        populatePlayers();
        
        if(disablePlaylist)
        {
            disableView(true, PLAYLIST);
        }
        
        // Keeps the activity's transition layer above the newly built menu.
        activity.bringTransitionLayerToFront();
        
        
        return fragmentView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        
        if (getActivity() != null && isAdded())
        {
            easyTracker = EasyTracker.getInstance(session);
            easyTracker.activityStart(getActivity());
            // startup stays true until the first onStart that runs while attached, so the Menu
            // screen view is sent once per fragment instance, not on every return to the
            // foreground.
            if(startup)
            {
                startup = false;
                easyTracker.set("&cd", "Menu");
                easyTracker.send(MapBuilder.createAppView().build());
            }
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();

        // Network receiving is paused only when the user left without choosing; after a choice the
        // next screen keeps using it.
        if (!itemChosen)
        {
            session.pauseNetworkReceive(true);
        }
        
        paused = true;

        EasyTracker.getInstance(session).activityStop(getActivity());
    }

    
    public void addPlayerToPlaylist()
    {
        if (playlistPlayers != null)
        {
            playlistPlayers.addPlayer();
        }
    }
    
    public void removePlayerFromPlaylist()
    {
        if (playlistPlayers != null)
        {
            playlistPlayers.removePlayer();
        }
    }
    
    public void addPlayerToMicrophone()
    {
        if (microphonePlayers != null)
        {
            microphonePlayers.addPlayer();
        }
    }
    
    public void removePlayerFromMicrophone()
    {
        if (microphonePlayers != null)
        {
            microphonePlayers.removePlayer();
        }
    }
    
 
    
    /**
     * Returns a rectangle drawn as a 5 px outline, grey when color is true and transparent
     * otherwise; each call makes a new drawable, so no two cells share one instance.
     */
    private ShapeDrawable getBorder(boolean color)
    {
        
        RectShape rect = new RectShape();
        ShapeDrawable rectShapeDrawable = new ShapeDrawable(rect);
        Paint paint = rectShapeDrawable.getPaint();
        if (color)
        {
            paint.setColor(Color.GRAY);
        }
        else
        {
            paint.setColor(Color.TRANSPARENT);
        }
        paint.setStyle(Style.STROKE);      
        paint.setStrokeWidth(5);
        
        return rectShapeDrawable;
    }

    @Override
    public void onResume()
    {
        super.onResume();
                paused = false;
        
                // An error stored while paused, or one the session recorded, is replayed now that
                // paused is false so errorOccured acts on it; the cells are disabled first so no
                // choice can be made meanwhile. Otherwise the receiving paused in onStop resumes.
                if(errorOccured || session.getErrorOccured())
                {
                    disableViews(true);
                    errorOccured("Error sending data.",null, null);
                }
                else
                {
                    session.pauseNetworkReceive(false);
                }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }

    
    /**
     * Acts only while not paused, not destroyed and attached: it logs connection-lost and
     * connection-closed events, stops the network audio service and shows the end-screen overlay.
     * In any other state it only sets errorOccured for onResume; if easyTracker, session or
     * activity is null it does nothing at all.
     */
    @Override
    public synchronized void errorOccured(String title, GameConnectionState.GameErrorCode errorCode,
        GameConnectionState.UnderlyingErrorType underlyingErrorType)
    {
        if (!paused && !destroyed && this.isAdded())
        {
            if (easyTracker != null && session != null && activity != null)
            {
    
                easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectionLost", null,
                        null).build());
    
                easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectionClosed", null,
                        null).build());
    
                session.stopNetworkAudioService(true, false, false);
                activity.setEndScreenOverlay(null);
            }
        }
        else
        {
            errorOccured = true;
        }
    }

    /**
     * Releases both player counters, which were created while the grid was built.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        
        if(microphonePlayers!=null)
        {
            microphonePlayers.destroy();
        }
        if(playlistPlayers!=null)
        {
            playlistPlayers.destroy();
        }
        
    }
    
    boolean firstPass = true;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        if(firstPass)
        {
            firstPass = false;
                      
        }
    }
    
    
    
    /*
     * Loads all information on players that had been received
     */
    private boolean populatePlayers()
    {
        
        // Returns true whenever the session exists, even before any listings arrive; the playlist
        // counter is updated only when both it and the listings exist, while the microphone
        // counter is fed by setMicState instead.
        boolean result = false;
        
        if(session != null)
        {
            SlotListings listings = session.getSlotListings();
            
            if(playlistPlayers != null && listings != null)
            {
                playlistPlayers.setTotalSlots(listings.getTotalPlaylistSlots());
            }
            result = true;
        }
        
        return result;
    }
    

    private void setTotalNumberOfMicSlots(int totalMicSlots)
    {
        microphonePlayers.getNumberOfPlayers();
    }
    
    /*
     * Builds one item of the menu grid and places it in the root layout
     */
    private void setLayoutType(int item, ShapeDrawable border)
    {
        switch(item)
        {
            case PlayerNumberItems.MICROPHONE:
            {
                // Selectable cells use size 1: a 25%-width image block inside a 40%-width square
                // that also holds a label and, for microphone and playlist, a counter row; the
                // help cell gets no counter.
                LayoutSet layoutSet = getOverallLayout(1, true, item, true);
                setMicrophoneSettings(layoutSet, border);
                break;
            }
            case PlayerNumberItems.PLAYLIST:
            {
                LayoutSet layoutSet = getOverallLayout(1, true, item, true);
                setPlaylistSettings(layoutSet, border);
                break;
            }
            case FullFunctionalityItems.INFO:
            {
                LayoutSet layoutSet = getOverallLayout(1, true, item, false);
                setInfoSettings(layoutSet, border);
                break;
            }
            case FullFunctionalityItems.LOGO:
            {
                // The logo uses size 3, a bare block as wide as a cell and 21.4% taller; the dummy
                // below uses size 2, a bare 40%-width square under the logo that anchors the help
                // cell.
                LayoutSet layoutSet = getOverallLayout(3, false, item, false);
                singstarLogoLayout = layoutSet.layout;
                setSingstarLogo(singstarLogoLayout);
                break;
            }
            case FullFunctionalityItems.DUMMY_LAYOUT:
            {
                LayoutSet layoutSet = getOverallLayout(2, false, item, false);
                // Fixed id 5 is the id that setInfoSettings refers to in its BELOW rule.
                layoutSet.layout.setId(5);
                rootFunctionalityLayout.addView(layoutSet.layout);
                break;
            }
            default:
                break;
        }
    }
    
	/**
	 * With amalgamate set, the image block from getImageLayout is wrapped in a full cell with
	 * label and optional counter; otherwise the bare image block is itself the cell.
	 */
	private LayoutSet getOverallLayout(int size, boolean amalgamate, int item, boolean addNumberOfPlayers)
    {
        LayoutSet layoutSet;
        if(amalgamate)
        {
            layoutSet = getAmalgamatedLayout(getImageLayout(size, item), addNumberOfPlayers, item);
        }
        else
        {
            layoutSet = getImageLayout(size, item);
        }
        
        return layoutSet;
    }
    
    /**
     * Builds a 40%-width square cell with three rows: the image block at the top, a label row 3.5%
     * of the screen height tall below it, and a counter row 5% of the width tall at the bottom.
     * For 1080 x 1920 px the cell is 432 px square, the label row ceil(67.2) = 68 px, the counter
     * row 54 px, and the counter is given ceil(37.8) = 38 px.
     */
    private LayoutSet getAmalgamatedLayout(LayoutSet layoutSet, boolean addNumberOfPlayers, int item)
    {
        int buffer = (int) Math.ceil((width * 0.1));
        int dimensionsTextHeight = (int) Math.ceil((height * 0.035));
        
        String functionTextValue = null;
        
        // Only the three selectable items get a label from string resources; for any other item
        // the label row is never added to the cell.
        switch(item)
        {
            case PlayerNumberItems.MICROPHONE:
            {
                functionTextValue = activity.getResources().getString(R.string.ID_MICROPHONE_BUTTON);
                break;
            }
            case PlayerNumberItems.PLAYLIST:
            {
                functionTextValue = activity.getResources().getString(R.string.ID_PLAYLIST_TITLE);
                break;
            }
            case FullFunctionalityItems.INFO:
            {
                functionTextValue = activity.getResources().getString(R.string.ID_HELP_BUTTON);
                break;
            }
            
            default:
                break;
        }
        
        RelativeLayout relativeLayout = new RelativeLayout(session);
        AutoResizeTextView functionText = new AutoResizeTextView(session, 60f, 1);
     
        if(functionTextValue != null)
        {
           
            functionText = new AutoResizeTextView(session, 60f, 1);
            LayoutParams textLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, dimensionsTextHeight);
            relativeLayout.setLayoutParams(textLayoutParam);
            relativeLayout.setId(nextLayoutId());
            relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // The label row is placed below the image block by the generated id that
            // getImageLayout assigned to it with nextLayoutId.
            textLayoutParam.addRule(RelativeLayout.BELOW, layoutSet.layout.getId());
            functionText.setTypeface(graphik_medium);
                    
            functionText.setText(functionTextValue);
            functionText.setId(nextLayoutId());
            RelativeLayout.LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                
            functionText.setGravity(Gravity.CENTER_HORIZONTAL);
            functionText.setLayoutParams(textLayoutParams);
            functionText.setTextColor(Color.BLACK);
            
            relativeLayout.addView(functionText);
        }
        
        int playersBuffer = (int) Math.ceil((width * 0.05));
        int dimensionsPlayersHeight = (int) Math.ceil((width * 0.05));
        
        RelativeLayout playerLayout = new RelativeLayout(session);
        LayoutParams playerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, dimensionsPlayersHeight);
        playerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        playerLayoutParams.addRule(RelativeLayout.BELOW,relativeLayout.getId());
        
        playerLayout.setLayoutParams(playerLayoutParams);
        int dimensionsAmalgamatedWidth = (int) Math.ceil((width * 0.4));
        int dimensionsAmalgamatedHeight = (int) Math.ceil((width * 0.4));
        
        
        RelativeLayout amalgamatedLayout = new RelativeLayout(session);

        LayoutParams amalgamatedLayoutParams = new LayoutParams(dimensionsAmalgamatedWidth, dimensionsAmalgamatedHeight);
        amalgamatedLayout.setLayoutParams(amalgamatedLayoutParams);
        amalgamatedLayout.addView(layoutSet.layout);
        
        if(functionTextValue != null)
        {
            amalgamatedLayout.addView(relativeLayout);
        }

        if (addNumberOfPlayers)
        {
            amalgamatedLayout.addView(playerLayout);
            
            // The counters are created here, inside the counter row, which is why they exist only
            // after the matching cell is built.
            if (item == PlayerNumberItems.MICROPHONE)
            {
                microphonePlayers = new PlayerNumbersCounter(playerLayout, MAX_NUMBER_OF_MIC_USERS, activity,(int) Math.ceil((width * 0.035)));
            }
            else if (item == PlayerNumberItems.PLAYLIST)
            {
                playlistPlayers = new PlayerNumbersCounter(playerLayout, MAX_NUMBER_OF_PLAYLIST_USERS,activity, (int)Math.ceil((width * 0.035)));
            }
        }
        
        // The returned set keeps the image button from the inner block but uses the outer square
        // as its layout, so the fixed ids, rules, borders and listeners applied later cover the
        // whole cell.
        layoutSet = new LayoutSet(amalgamatedLayout, layoutSet.view, functionText);
        
        return layoutSet;
    }
    
   
    
    /**
     * Makes the block holding a cell's image: size 3 is the logo block, size 2 a 40%-width square,
     * any other size a 25%-width square. For the logo and dummy, whose block is the whole cell,
     * the generated id is later replaced by a fixed one. An item code not in the switch yields
     * null.
     */
    private LayoutSet getImageLayout(int size, int item)
    {
        RelativeLayout layout = new RelativeLayout(session);
        int dimensionHeight;
        int dimensionWidth;
        
        layout.setBackgroundColor(Color.TRANSPARENT);
        
        if(size == 3)
        {
            dimensionHeight = (int) Math.ceil(((width * 0.4) + ((width * 0.4) * ratioOfSingstarImagePoint)));
            dimensionWidth = (int) Math.ceil((width * 0.4));
        }
        else if(size == 2)
        {
            dimensionHeight = (int) Math.ceil((width * 0.4));
            dimensionWidth = (int) Math.ceil((width * 0.4));
        }
        else
        {
            dimensionHeight = (int) Math.ceil((width * 0.25));
            dimensionWidth = (int) Math.ceil((width * 0.25));
        }
        
        LayoutParams params = new LayoutParams(dimensionWidth, dimensionHeight);
        LayoutSet set;
        
        layout.setId(nextLayoutId());
        
        switch(item)
        {
            case PlayerNumberItems.MICROPHONE:
            {
                ImageButton mic = new ImageButton(session);
                mic.setScaleType(ScaleType.FIT_CENTER);

                mic.setBackgroundColor(Color.WHITE);
                // Selectable buttons are 20% of the width and centred in their 25% block, leaving
                // a margin around the image: at 1080 px a 216 px button inside a 270 px block.
                setImageViewSize(mic, false);
                layout.addView(mic);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layout.setLayoutParams(params);
                
                set = new LayoutSet(layout, mic);
                
                break;
            }
            case PlayerNumberItems.PLAYLIST:
            {
                ImageButton playlist = new ImageButton(session);
                playlist.setBackgroundColor(Color.WHITE);
                setImageViewSize(playlist, false);
                layout.addView(playlist);
                playlist.setScaleType(ScaleType.FIT_CENTER);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layout.setLayoutParams(params);
                
                set = new LayoutSet(layout, playlist);
                break;
            }
            case FullFunctionalityItems.INFO:
            {
                ImageButton info = new ImageButton(session);
                info.setBackgroundColor(Color.WHITE);
                setImageViewSize(info, false);
                layout.addView(info);
                info.setScaleType(ScaleType.FIT_CENTER);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layout.setLayoutParams(params);
                
                set = new LayoutSet(layout, info);
                break;
            }
            case FullFunctionalityItems.LOGO:
            {
                singstarLogo = new ImageButton(session);
                layout.setBackgroundColor(Color.TRANSPARENT);
                singstarLogo.setBackgroundColor(Color.TRANSPARENT);
                singstarLogo.setBackgroundDrawable(
                    AssetLoader.getDrawable("sing_star_logo_front.png", activity.getAssets()));
                // The logo button takes its image as background and the large size from
                // setImageViewSize, so it fills the logo block.
                setImageViewSize(singstarLogo, true);
                singstarLogo.setAdjustViewBounds(true);
                  
                singstarLogo.setScaleType(ScaleType.FIT_XY);
               
                layout.addView(singstarLogo);
                layout.setLayoutParams(params);
                
                set = new LayoutSet(layout, singstarLogo);
                break;
            }
            case FullFunctionalityItems.DUMMY_LAYOUT:
            {
                // The dummy's button is not added to the block, so the cell shows nothing of its
                // own and only serves as a layout anchor.
                ImageButton dummy = new ImageButton(session);
                
                layout.setLayoutParams(params);
                
                set = new LayoutSet(layout, dummy);
                break;
            }
            default:
            {
                set = null;
            }
            
            
        }
                  
        return set;
    }
    
    /**
     * Fixed id 1 with no position rules puts the logo at the grid's top-left corner; the
     * microphone cell's RIGHT_OF rule refers to this id.
     */
    private void setSingstarLogo(RelativeLayout layout)
    {
                                    
        layout.setId(1);
        
        rootFunctionalityLayout.addView(layout);
    }
    
    /**
     * Puts the microphone cell to the right of the logo (id 1), top-right in the grid, and gives
     * it id 2 so the playlist cell can sit below it; setListener also records the set for
     * disableView and loads the image.
     */
    private void setMicrophoneSettings(LayoutSet layoutSet, ShapeDrawable border)
    {
        LayoutParams params = (LayoutParams) layoutSet.layout.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, 1);
        setListener(layoutSet, MICROPHONE);
        layoutSet.layout.setId(2);
        layoutSet.layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_top_right_bottom_unselected));        
        
        rootFunctionalityLayout.addView(layoutSet.layout);
    }
    
    /**
     * Pins the playlist cell bottom-right, below the microphone cell (id 2) and to the right of
     * the help cell (id 4).
     */
    private void setPlaylistSettings(LayoutSet layoutSet, ShapeDrawable border)
    {
        LayoutParams params = (LayoutParams) layoutSet.layout.getLayoutParams();
        layoutSet.layout.setBackgroundColor(Color.WHITE);
        setListener(layoutSet, PLAYLIST);
        layoutSet.layout.setId(3);
        params.addRule(RelativeLayout.BELOW, 2);
        params.addRule(RelativeLayout.RIGHT_OF, 4);
        layoutSet.layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_right_bottom_unselected));

        rootFunctionalityLayout.addView(layoutSet.layout);
    }
    
    /**
     * Pins the help cell bottom-left below the dummy square (id 5) rather than below the taller
     * logo, so the second row starts exactly 40% of the width down.
     */
    private void setInfoSettings(LayoutSet layoutSet, ShapeDrawable border)
    {
        layoutSet.layout.setBackgroundColor(Color.WHITE);
        LayoutParams params = (LayoutParams) layoutSet.layout.getLayoutParams();
        setListener(layoutSet, INFO);
        layoutSet.layout.setId(4);
        params.addRule(RelativeLayout.BELOW, 5);
        layoutSet.layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_right_bottom_left_unselected));
        rootFunctionalityLayout.addView(layoutSet.layout);
        
    }
    
    /**
     * Filled by setListener, one per selectable cell; disableView looks a cell up here by its
     * name.
     */
    private LayoutSet infoLayoutSet;
    private LayoutSet playlistLayoutSet;
    private LayoutSet microphoneLayoutSet;
    
    /**
     * Stores the set under its name, loads the cell image from assets and attaches the same press
     * handling to both the outer cell and its button, because the button takes touches that land
     * on it. Re-enabling in disableView calls this again, which reloads the image and replaces
     * both listeners. Does nothing after onDestroy.
     */
    private synchronized void setListener(final LayoutSet layoutSet, final String imageName)
    {
        if(!destroyed)
        {
            if(imageName.equals(INFO))
            {
                infoLayoutSet = layoutSet;
            }
            else if(imageName.equals(PLAYLIST))
            {
                playlistLayoutSet = layoutSet;
            }
            else if(imageName.equals(MICROPHONE))
            {
                microphoneLayoutSet = layoutSet;
            }
            
            layoutSet.view.setImageDrawable(AssetLoader.getDrawable(imageName, activity.getAssets()));
    
            layoutSet.layout.setOnTouchListener(new OnTouchListener()
            {
    
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // On press the cell turns highlight green, the icon and label turn white and
                    // the selected border is shown, with the counter row following through
                    // setPlayerPressedColors.
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        layoutSet.layout.setBackgroundColor(getResources().getColor(
                            R.color.singstarHightlightGreen));
                        layoutSet.view.setBackgroundColor(getResources().getColor(
                            R.color.singstarHightlightGreen));
                        layoutSet.view.setColorFilter(Color.WHITE);
    
                        if (layoutSet.textView != null)
                        {
                            layoutSet.textView.setTextColor(Color.WHITE);
                        }
    
                        setPlayerPressedColors(imageName, true);
                        setBorder(layoutSet.layout, imageName, true);
                    }
                    // On release the white look and unselected border come back before the choice
                    // is made, so the cell looks normal if the menu stays on screen.
                    if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        layoutSet.layout.setBackgroundColor(Color.WHITE);
    
                        layoutSet.view.setBackgroundColor(Color.WHITE);
                        layoutSet.view.setColorFilter(Color.BLACK);

                        if (layoutSet.textView != null)
                        {
                            layoutSet.textView.setTextColor(Color.BLACK);
                        }
    
                        setPlayerPressedColors(imageName, false);
                        setBorder(layoutSet.layout, imageName, false);
                        selectFunctionality(imageName);
                    }
                    // Returning true consumes the event, which keeps the rest of the gesture,
                    // including ACTION_UP, coming to this listener.
                    return true;
                }
            });
    
            if (layoutSet.view != null)
            {
                // Same handling for the button itself, so the choice is made wherever in the cell
                // the touch starts.
                layoutSet.view.setOnTouchListener(new OnTouchListener()
                {
    
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            layoutSet.layout.setBackgroundColor(getResources().getColor(
                                R.color.singstarHightlightGreen));
    
                            layoutSet.view.setBackgroundColor(getResources().getColor(
                                R.color.singstarHightlightGreen));
                            layoutSet.view.setColorFilter(Color.WHITE);

                            if (layoutSet.textView != null)
                            {
                                layoutSet.textView.setTextColor(Color.WHITE);
                            }
    
                            setPlayerPressedColors(imageName, true);
    
                            setBorder(layoutSet.layout, imageName, true);
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            layoutSet.layout.setBackgroundColor(Color.WHITE);
    
                            layoutSet.view.setBackgroundColor(Color.WHITE);
                            layoutSet.view.setColorFilter(Color.BLACK);
    
                            if (layoutSet.textView != null)
                            {
                                layoutSet.textView.setTextColor(Color.BLACK);
                            }
    
                            setPlayerPressedColors(imageName, false);
    
                            setBorder(layoutSet.layout, imageName, false);
                            selectFunctionality(imageName);
                        }
                        return true;
                    }
                });
            }
        }
    }
    
    /**
     * Removing both listeners is what makes a disabled cell ignore touches; setEnabled(false) on
     * the button alone would leave the outer layout's listener active.
     */
    private void unsetListener(LayoutSet layoutSet)
    {
        layoutSet.layout.setOnTouchListener(null);
        
        if (layoutSet.view != null)
        {
            layoutSet.view.setOnTouchListener(null);
        }
        
    }
    
    
    
    /**
     * Only the microphone and playlist cells have counters; the help cell's name matches neither
     * branch, so nothing happens for it.
     */
    private void setPlayerPressedColors(String imageName, boolean buttonPressed)
    {
        if (imageName.equals(MICROPHONE))
        {
            microphonePlayers.buttonPressed(buttonPressed);
        }
        else if (imageName.equals(PLAYLIST))
        {
            playlistPlayers.buttonPressed(buttonPressed);
        }
    }
  
    /**
     * Runs when a cell is released; ignored when the fragment is detached or destroyed. Each
     * branch sets itemChosen so onStop keeps network receiving, disables all cells against a
     * second choice, and clears the session callbacks before the screen changes.
     */
    private synchronized void selectFunctionality(String imageName)
    {
        if(getActivity() != null && !destroyed && isAdded())
        {
        
            if (imageName.equals(MICROPHONE))
            {
                // The microphone choice is logged with the Wi-Fi MAC address returned by
                // NetworkUtil as the event label.
                WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    
                easyTracker.send(MapBuilder.createEvent("UserAction", "SelectMicrophone",
                        NetworkUtil.getMacAddress(wifiManager), null)
                        .build());
    
                SoundEffects.select.playSound(getActivity());
                // Tells the session the microphone was chosen and marks the mic flag;
                // activityEnded then keeps later mic state callbacks from re-enabling the cell.
                session.sendFunctionalityMessage(1);
                session.setIsFunctionalitySetToMic(true);
                session.getMicColorStatus();
                activityEnded = true;
                itemChosen = true;
                disableViews(true);
                resetCallbackHandlers();
                moveToMic();
            }
            else if (imageName.equals(PLAYLIST))
            {
                WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    
                easyTracker.send(MapBuilder.createEvent("UserAction", "SelectPlaylist",
                        NetworkUtil.getMacAddress(wifiManager), null)
                        .build());
    
                SoundEffects.select.playSound(getActivity());
    
                disableViews(true);
    
                itemChosen = true;
    
                // The playlist choice hands the screen change to the activity's white transition;
                // this branch sends no functionality message.
                activity.setTransitionAnimation(R.color.white, true, Screen.PLAYLIST, null, true);
                resetCallbackHandlers();
            }
            else
            {
                itemChosen = true;
    
                // Any other name, in practice INFO, opens the help screen.
                activity.switchToInfo();
                disableViews(true);
    
                // The help screen opens with the menu disabled. After 1200 ms ScreenDisableTime
                // clears activityEnded, sends functionality -1 and re-enables the cells, the
                // microphone only while a mic slot is free.
                screenDisableTime = new ScreenDisableTime(1200);
                screenDisableTime.start();
    
                resetCallbackHandlers();
                SoundEffects.select.playSound(getActivity());
                easyTracker.send(MapBuilder.createEvent("UserAction", "SelectHelp", null, null)
                        .build());
            }
        }
    }
    
    /**
     * Clears the four session registrations that point at this menu, so session events stop
     * reaching it once it is being left.
     */
    private void resetCallbackHandlers()
    {
        session.setMainMenuFragment(null);
        session.setMicColorState(null);
        session.setErrorCallback(null);
        session.setMicStateCallback(null);
    }
    
    /**
     * Applies disableView to all three cells; each call posts its own task to the UI thread.
     */
    private void disableViews(boolean disable)
    {
        if(disablePlaylist)
        {
            disableView(disable, INFO);
            disableView(disable, MICROPHONE);
            disableView(disable, PLAYLIST);
        }
        else
        {
            disableView(disable, INFO);
            disableView(disable, MICROPHONE);
            disableView(disable, PLAYLIST);
        }
    }
    
    /**
     * Resolves the cell at call time, then posts the change to the UI thread so that the timer
     * thread and session callbacks can call it. Disabling greys icon and label, resets the border
     * and removes the listeners; enabling reverses this through setListener. An unknown name, or a
     * cell not built yet, leaves nothing to change.
     */
    private synchronized void disableView(final boolean disable, final String itemName)
    {
        if(!destroyed)
        {
            final LayoutSet set;
            
            if(itemName.equals(INFO))
            {
                set = infoLayoutSet;
            }
            else if(itemName.equals(PLAYLIST))
            {
                set = playlistLayoutSet;
            }
            else if(itemName.equals(MICROPHONE))
            {
                set = microphoneLayoutSet;
            }
            else
            {
                set = null;
            } 
            
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
    
                    @Override
                    public void run()
                    {
                        // Checked again inside the task because the fragment can be detached
                        // between posting and running.
                        if(isAdded())
                        {
                            if (disable)
                            {
                                if (set != null)
                                {
                                    set.view.setEnabled(false);
                                    set.textView.setTextColor(Color.LTGRAY);
                                    set.view.setColorFilter(Color.LTGRAY);
                                    setBorder(set.layout, itemName, false);
                                    unsetListener(set);
                                }
                            }
                            else
                            {
                                if (set != null)
                                {
                                    set.view.setEnabled(true);
                                    set.textView.setTextColor(Color.BLACK);
                                    set.view.setColorFilter(Color.BLACK);
                                    setBorder(set.layout, itemName, false);
                                    setListener(set, itemName);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
    
    
    
    /**
     * Each cell has a selected and an unselected border drawable; any name other than MICROPHONE
     * or PLAYLIST gets the help cell's pair.
     */
    private void setBorder(RelativeLayout layout, String itemName, boolean selected)
    {
        if(activity != null && layout != null)
        {
            if(itemName.equals(MICROPHONE))
            {
                
                if(selected)
                {
                    layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_top_right_bottom_selected));
                }
                else
                {
                    layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_top_right_bottom_unselected));
                }
            }
            else if(itemName.equals(PLAYLIST))
            {
                if(selected)
                {
                    layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_right_bottom_selected));
                }
                else
                {
                    layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_right_bottom_unselected));
                }
            }
            else 
            {
                if(selected)
                {
                    layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_right_bottom_left_selected));
                }
                else
                {
                    layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_right_bottom_left_unselected));
                }
            }
        }
    }
    
    
    
    /**
     * The large size is the logo's, truncated rather than rounded up: at 1080 px it is 432 x 524,
     * one pixel shorter than the 525 px block from getImageLayout. Otherwise a 20%-width square
     * centred in its block.
     */
    private void setImageViewSize(ImageView view, boolean large)
    {
        RelativeLayout.LayoutParams params;
        if(large)
        {
            params = new RelativeLayout.LayoutParams((int)(width * 0.4), (int)((width * 0.4) + (width * 0.4 * ratioOfSingstarImagePoint)));
        }
        else
        {
            params = new RelativeLayout.LayoutParams((int)(width * 0.2), (int)(width * 0.2));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        view.setLayoutParams(params);
    }
    
    /**
     * Groups a cell's outer layout, its image button and its label; the two-argument constructor
     * leaves textView null and is used for bare image blocks, while getAmalgamatedLayout builds
     * the full three-part set.
     */
    private class LayoutSet
    {
        public RelativeLayout layout;
        public ImageButton view;
        public TextView textView;
        
        public LayoutSet(RelativeLayout layout, ImageButton view, TextView textView)
        {
            this.layout = layout;
            this.view = view;
            this.textView = textView;
        }
        
        public LayoutSet(RelativeLayout layout, ImageButton view)
        {
            this.layout = layout;
            this.view = view;
        }
    }


    /**
     * Session callback for new slot listings; the argument is not read, and populatePlayers
     * rereads the listings from the session.
     */
    @Override
    public synchronized boolean setSlotListings(SlotListings slotListings)
    {
        Logger.Info("FunctionalityGridFragment", "Hit the set slot listing value");
        return populatePlayers();
    }

    @Override
    public synchronized SlotListings getSlotListings()
    {
        return session.getSlotListings();
    }
    

    /**
     * keyCode is not checked, so every key routed here goes to the back-press handling in
     * endAppMessage.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    
        return endAppMessage();
    }
    

    public boolean endAppMessage()
    {
        boolean handled = false;
        // Back must be pressed twice within 1200 ms to leave. The first press shows a toast and
        // starts ScreenTimeout, which sets showExitMessage back to true after 1200 ms. That
        // thread is not kept in a field, so onDestroy does not interrupt it.
        if (showExitMessage)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Without a view the press is not handled and showExitMessage stays true, so the next
            // press tries the toast again.
            if (fragmentView != null)
            {
    
                View layout = inflater.inflate(R.layout.toast_layout,
                        (ViewGroup) fragmentView.findViewById(R.id.toast_layout_root));

                Drawable toastDrawable = getResources().getDrawable(
                    R.drawable.background_toast);
                toastDrawable.setAlpha(120);
                layout.setBackgroundDrawable(toastDrawable);
                
                TextView text = (TextView) layout.findViewById(R.id.text);
                text.setText(R.string.ID_BACK_OUT_MESSAGE);
    
                toast = new Toast(activity.getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
                showExitMessage = false;
                new ScreenTimeout(1200).start();
                handled = true;

            }
        }
        else
        {
            
            // Second press inside the window: remove the toast, log the closed session, stop the
            // network audio service, drop the mic settings and callbacks, and return to the
            // discovery screen with the logo-red transition.
            if(toast != null)
            {
                toast.cancel();
            }
            easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectionClosed", null, null)
                    .build());
            showExitMessage = true;
            session.stopNetworkAudioService(true, false, true);
            session.disableMicSettings();
            session.setMicStateCallback(null);
            activity.setTransitionAnimation(R.color.singstarLogoRed, false, Screen.DISCOVERY, null, false);
            resetCallbackHandlers();
            handled = true;
        }
        
        return handled;
    }

    /**
     * Clears the menu and mic colour registrations on the session, marks the menu as ended and
     * starts the white transition to the microphone screen; always returns true.
     */
    private boolean moveToMic()
    {
        Logger.Info("functionalGridFragment", "Activity switched functional grid fragment");
        session.setMainMenuFragment(null);
        session.setMicColorState(null);
        activityEnded = true;
        activity.setTransitionAnimation(R.color.white, true, Screen.MICROPHONE, null, true);
        return true;
    }
    

    /*
     * Enables or disables the microphone item according to the given mic state
     */
    @Override
    public void setMicState(int state, int totalAvailableSlots)
    {
        // state is the number of free mic slots, as onCreateView passes getTotalFreeMicSlots: 0
        // disables the cell, 1 or 2 update the counter and re-enable the cell unless a choice has
        // ended the menu, and any other value is ignored. A state of 0 also sets
        // functionalityDisabled so that ScreenDisableTime keeps the cell grey.
        switch(state)
        {
            case 0:
            {
                
                SlotListings listings = session.getSlotListings();
                
                disableView(true, MICROPHONE);
                microphonePlayers.setNumberOfFreeSlots(state, totalAvailableSlots);
                functionalityDisabled = true;
                
                
                break;
            }
            case 1:
            {
                
                microphonePlayers.setNumberOfFreeSlots(state, totalAvailableSlots);
                
                if(!activityEnded)
                {
                    disableView(false, MICROPHONE);
                }
                
                functionalityDisabled = false;
                break;
            }
      
            case 2:
            {
                
                microphonePlayers.setNumberOfFreeSlots(state, totalAvailableSlots);
                
                if(!activityEnded)
                {
                    disableView(false, MICROPHONE);
                }
                
                functionalityDisabled = false;
                break;
            }
            
            default:
                break;
        }
    }
    

    /**
     * Set at the end of onDestroy; setListener, disableView, selectFunctionality and errorOccured
     * check it so that no work is done on a destroyed menu.
     */
    private boolean destroyed = false;
    private boolean startup = true;
        

    @Override
    public synchronized void onDestroy()
    {
        super.onDestroy();
        session.setIsPeerStateMessageBeforeMic(false);
    	// Releases the drawables held by the view tree before the fragment is gone.
    	UnbindViews.unbindDrawables(overallLayout);
        
        // Interrupting ScreenDisableTime while it sleeps makes it skip re-enabling the cells and
        // sending its message.
        if (screenDisableTime != null)
        {
            screenDisableTime.interrupt();
            screenDisableTime = null;
        } 
        
        destroyed = true;
    }
    
    /**
     * Sleeps sleepTime ms and then re-arms the exit toast by setting showExitMessage; if
     * interrupted it prints the trace and leaves the flag false.
     */
    public class ScreenTimeout extends Thread
    {
        
        private long sleepTime;
        
        public ScreenTimeout(long sleepTime)
        {
            this.sleepTime = sleepTime;
        }

        @Override
        public void run()
        {
            
                try
                {
                    Thread.sleep(sleepTime);
                    
                    
                    showExitMessage = true;
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            
        }
    }
    
    
    
    /**
     * Started by selectFunctionality when help opens and held in screenDisableTime so that
     * onDestroy can interrupt it.
     */
    public class ScreenDisableTime extends Thread
    {
        
        private long sleepTime;
        
        public ScreenDisableTime(long sleepTime)
        {
            this.sleepTime = sleepTime;
        }

        @Override
        public void run()
        {
            
                try
                {
                    Thread.sleep(sleepTime);
     
                    activityEnded = false;
                    
                    
                    session.sendFunctionalityMessage(-1);

                    // disableViews posts its work to the UI thread, so it can be called from this
                    // thread. The microphone cell stays disabled while no mic slot is free.
                    disableViews(false);
                    if (functionalityDisabled)
                    {
                        disableView(true, MICROPHONE);
                    }
                    
                }
                catch (InterruptedException e)
                {
                    // When interrupted by onDestroy, none of the steps above runs.
                    e.printStackTrace();
                }
            
        }
    }
    
    
    /**
     * Exercises both counters: after 800 ms it adds one player to each every 500 ms until four
     * have been added, then removes them one every 500 ms, and repeats; the loop ends only when an
     * exception, such as an interrupt during sleep, is thrown.
     */
    public class TestPlayerCount extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                Thread.sleep(800);
                
                int counter = 0;
                while(true)
                {
                    if(counter >= 4)
                    {
                        for(; counter > 0; counter--)
                        {
                            removePlayerFromPlaylist();
                            removePlayerFromMicrophone();
                            Thread.sleep(500);
                        }
                        continue;
                    }
                    addPlayerToPlaylist();
                    addPlayerToMicrophone();
                    Thread.sleep(500);
                    counter++;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    
    
    
}
