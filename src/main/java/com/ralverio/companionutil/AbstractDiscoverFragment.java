/*
 * Runs a discovery screen. After singstarMicButton is tapped, the layout slides into its scanning
 * position, a BroadcastDiscovery scan reports servers through addServer and deleteServer, and
 * tapping a row starts a connection. Found and lost servers go into a bounded queue that a
 * DiscoveryQueueThread drains one entry at a time. A one-slot token queue gates it, and the token
 * is put back only when the matching list animation ends, so queued row changes animate one after
 * another. The moving layouts keep their vertical targets in cached float fields. Session
 * callbacks end a connection attempt in a screen transition or in an error panel that slides in
 * and is wiped away again.
 */
package com.ralverio.companionutil;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.draratro.singstar.ApplicationController;
import com.draratro.singstar.AutoResizeTextView;
import com.draratro.singstar.ConnectionErrorCodes;
import com.draratro.singstar.CustomRelativeLayout;
import com.draratro.singstar.EndApplicationCallback;
import com.draratro.singstar.Logger;
import com.draratro.singstar.MainActivityControllerActivity;
import com.draratro.singstar.R;
import com.draratro.singstar.RootFragmentInterface;
import com.draratro.singstar.SoundEffects;
import com.draratro.singstar.UnbindViews;
import com.draratro.singstar.help.HelperViewAnimations;
import com.draratro.singstar.mic.AssetLoader;
import com.draratro.singstar.network.BroadcastDiscovery;
import com.draratro.singstar.network.BroadcastDiscoveryCallback;
import com.draratro.singstar.network.CodeSequenceCallback;
import com.draratro.singstar.network.DiscoveryServerData;
import com.draratro.singstar.network.ErrorCallback;
import com.draratro.singstar.network.MicStateCallback;
import com.draratro.singstar.network.NetworkConnectedCallback;
import com.draratro.singstar.network.NetworkLatencyCallback;
import com.draratro.singstar.network.NetworkUtil;
import com.draratro.singstar.wga.GameConnectionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is responsible for handling connectivity and state
 * transitions to the next screen.  In addition, this class extends fragment and contains the
 * root graphical views for the screen that is responsible for discovering ps3 devices that have
 * the companion app active on the network and the initial connection sequence.
 */

public abstract class AbstractDiscoverFragment extends Fragment implements BroadcastDiscoveryCallback,
        CodeSequenceCallback, NetworkLatencyCallback, NetworkConnectedCallback, ErrorCallback, ListViewEnability, RootFragmentInterface,
        MicStateCallback, MoveAllDiscoveryItemsDownCallback {
    /**
     * These tag each DiscoveryItemBundle and pick the branch in handlerMessage. Only their
     * distinctness matters, so the out-of-order values 0, 2 and 1 have no effect on ordering.
     */
    protected static final int MSG_ADD_SERVER = 0;
    protected static final int MSG_CHANGE_SERVER = 2;
    protected static final int MSG_DELETE_SERVER = 1;
    private static final String TAG = "CompanionUtilDiscoveryActivity";
    /**
     * The view on which the discovery objects are added.
     */
    protected CustomRelativeLayout overAllLayout;
    /**
     * The list view that shows the discovered servers.
     */
    private ListView listView;
    /**
     * The adapter used to manage the lines of the list view.
     */
    private CompanionUtilServerGridAdapter adapter;
    /**
     * The application context that belongs to this activity.
     */
    private Context context;
    /**
     * layout which holds the action of locating a ps3 instance on the network.
     */
    private RelativeLayout searchBox;
    /**
     * greyed out area text.
     */
    private TextView searchText;
    /**
     * The inner spinner that spins when the networking activity related to discovering a ps3 is active.
     */
    private ImageView searchSpinnerInner;
    /**
     * The outer spinner that spins when the networking activity related to discovering a ps3 is active.
     */
    private ImageView searchSpinnerOuter;
    /**
     * The layout encapsulating the spinner.
     */
    private RelativeLayout searchSpinnerLayout;
    /**
     * Layout that hides the setup until the initial layout animation has finished.
     */
    private RelativeLayout hideSetupLayout;
    /**
     * Servers found during discovery.
     */
    private ArrayList<DiscoveryServerData> mList = null;
    /**
     * Screen width as provided by {@link ApplicationController}
     */
    private int width;
    /**
     * Screen height as provided by the {@link ApplicationController}
     */
    private int height;
    /**
     * Discovers servers in the lan.
     */
    private BroadcastDiscovery mDiscovery;
    /**
     * result of ps3 selection.
     */
    private DiscoveryServerData item = null;
    /**
     * Data structure used to state asynchronously that a higher priority error is about to be received
     */
    private boolean higherPriorityReceived = false;
    /**
     * The animation spinner
     */
    private ImageView spinner = null;
    /**
     * Whether not the list that contains the servers found during discovery can be scrolled.
     */
    private boolean discoveryScrollable = true;

    /**
     * Volatile, as the worker spins on it while the screen is not added and must see it change.
     */
    private volatile Thread discoveryQueueThread;
    private ProgressDialog mSpinner;

    private RelativeLayout main_discovery_layout;
    /**
     * Registered in onResume and unregistered in onPause, so connectivity broadcasts are handled
     * only while the fragment is resumed.
     */
    private WifiReceiver wifiReceiver = new WifiReceiver();
    private ImageView animatedLogoView;
    /**
     * Clip drawable behind the start-up logo reveal, released in onDetach. Several methods declare
     * a local cDrawable that shadows this field. Only doStartUpAnimation and the reveal started
     * from onActivityCreated use the field itself.
     */
    private CustomLogoClipDrawable cDrawable;
    /**
     * One-slot token queue. startDiscoverySettings puts one EmptyItem in. DiscoveryQueueThread
     * takes it before each bundle, and handlerMessage puts emptyItem back when that bundle's
     * animation ends. stopDiscovery sets it to null, which makes the add and delete branches of
     * handlerMessage break out without animating.
     */
    private LinkedBlockingQueue<EmptyItem> semaphore;
    /**
     * Pending add and delete requests, capacity 50. startDiscoverySettings replaces it with a
     * fresh empty queue, so requests left over from an earlier scan are dropped. A null queue
     * makes addServer and deleteServer return at once.
     */
    private LinkedBlockingQueue<DiscoveryItemBundle> serverQueue;
    private WifiManager wifiManager;
    private Map<Integer, RelativeLayout> listOfDiscoveryItems;
    /**
     * The single token object handed back to semaphore after each animation, so no new EmptyItem
     * is allocated per row.
     */
    private EmptyItem emptyItem;
    /**
     * The watchdog armed by selectItemInList. checkIsConnectedValues acts only when the running
     * thread is the one stored here. Nulling or replacing this field disarms an older watchdog
     * without stopping its sleep.
     */
    CheckIsConnected checkIsConnected;
    /**
     * The layout belonging to the empty space below the search box and above the top of the singstar icon
     */
    private RelativeLayout iconBelowSearchingSign;
    private RelativeLayout bufferBetweenHelpAndLogo;
    private RelativeLayout bufferBetweenEndOfButtonToEndOfScreen;
    private DrawSingstarLogo logo;
    private RelativeLayout discoveryItemsLayout;
    /**
     * discoveryItemsLayoutY, logoYCoord, singstarImageCoord, imageLayoutViewCoord and
     * errorMessageItemsLayoutY hold cached target positions. Every animation of the matching view
     * must change its cached value by the same delta, or later moves land in the wrong place.
     */
    private float discoveryItemsLayoutY;
    private float logoYCoord;
    private float singstarImageCoord;
    protected RelativeLayout imageLayoutView;
    protected FrameLayout animationLayout;
    protected RelativeLayout singStarAnimLayout;
    protected RelativeLayout singStarImageLayoutView;
    private ImageView singstarText;
    private View fragmentView;
    private ImageView innerSpinner;
    private ImageView outerSpinner;
    private ImageView checkMark;
    private boolean paused;
    /**
     * SSID captured in onActivityCreated and again in onPause. onResume compares it with the
     * current SSID to decide whether the network changed while the screen was paused.
     */
    private String wifiName;
    private SelectPS3RectangleView ps3Rectangle;
    private boolean colorStatusReceived;
    /**
     * Set once networkConnected has run, or when the screen opens on a connection error. While
     * true, later networkConnected calls return at once and the watchdog does not abandon the
     * connection.
     */
    private boolean successfullyConnected;
    /**
     * Set in onCreateView and cleared in onActivityCreated after the first coordinates are cached,
     * so that caching and the start-up reveal happen once per created view.
     */
    private boolean firstTimeAnimation;
    /**
     * Set by setStartUpConfig. When true, the logo views are not hidden in onActivityCreated and
     * the start-up reveal is skipped.
     */
    private boolean goingBackStatus;
    /**
     * ERROR_INVALID means no pending connection error. ERROR_TOO_MANY_CONNECTIONS or
     * ERROR_VERSION_MISMATCH make onCreateView, addButtonAndIcons and onActivityCreated build the
     * screen with the error panel already shown and the button area hidden.
     */
    private int errorCode = ConnectionErrorCodes.ERROR_INVALID;
    private TextView connectPhoneText;
    private ImageButton singstarLogo;
    private TextView detectingPs3Text;
    private String userName = null;
    /**
     * True while a connection error panel is on screen. onResume uses it to choose
     * removeTooManyConnectionsErrorMessage, clearAnimations uses it to decide whether to remove
     * the panel, and it suppresses the no-games timer on resume.
     */
    private boolean tooManyMicsConnected = false;
    /**
     * True from the moment NoGameTimeOut shows the no-games panel until the try again sequence in
     * noGamesFoundClick has finished. onResume uses it to choose the matching reset path.
     */
    private boolean noGamesFound = false;
    private ImageButton singstarMicButton;
    private TextView discoveryErrorMessage;
    private Button connectButton;
    private RelativeLayout gridViewLayout;
    private float errorMessageItemsLayoutY;
    private RelativeLayout errorItemLayout;
    private RelativeLayout errorBox;
    private ImageView hazardImage;
    private TextView bigErrorText;
    private TextView explanatoryErrorText;
    private ImageView errorAnimationBox;
    /**
     * Duration in milliseconds shared by the four slides in singstarButtonPressed.
     */
    private final int buttonPressAnimationTime = 400;
    private RelativeLayout questionMarkLayout;
    private RelativeLayout tryAgainTextLayout;
    private TextView tryAgainText;
    private RelativeLayout tryAgainLayout;
    ImageView tryAgainIcon;
    private View selectedView;
    private TextView selectYourPS3Text;
    /**
     * Set through setAppEnded. When true, every guard in this class returns early and onDestroy
     * skips most of its teardown.
     */
    private boolean appEnded = false;
    /**
     * Set by singstarButtonPressed. onResume restarts or resets discovery only after scanning has
     * been started this way.
     */
    private boolean buttonPressed = false;
    /**
     * The 5 s no-games watchdog for the current scan. It is interrupted and cleared in onPause,
     * stopDiscovery and onDestroy, and restarted by startDiscoverySettings, onResume and
     * deleteServer.
     */
    private NoGameTimeOut noGameTimeout;
    private boolean transitionAnimation = false;
    /**
     * Limits the analytics screen view in onStart to the first start of this fragment instance.
     */
    private boolean startup = true;
    private float imageLayoutViewCoord;
    private Typeface graphik_light;
    private Typeface graphik_medium;
    private Typeface graphik_regular;
    protected EasyTracker easyTracker;

    /**
     * Set at the top of onDestroy. Posted runnables, animation listeners and worker threads check
     * it and stop, because they can still fire after the fragment is gone.
     */
    private boolean destroyed = false;

    public void setAppEnded(boolean appEnded) {
        this.appEnded = appEnded;
    }

    /**
     * Only a view created after this call sees these values. onCreateView, addButtonAndIcons and
     * onActivityCreated read errorCode and goingBackStatus while building the layout. firstTime
     * decides at the end of the start-up reveal whether to show the logo views or open
     * goToHelpActivity after 1 s.
     */
    public void setStartUpConfig(boolean goingBack, int errorCode, boolean firstTime) {
        this.errorCode = errorCode;
        this.goingBackStatus = goingBack;
        this.firstTime = firstTime;
    }

    public void setTransitionAnimation(boolean transitionAnimation) {
        this.transitionAnimation = transitionAnimation;
    }

    /**
     * The activity with a custom transparent title bar
     */
    private MainActivityControllerActivity activity;
    private boolean firstTime;

    public abstract void setDiscoveryResults(int idx);

    /**
     * Called by selectItemInList with the chosen row's IP address. It runs after the row and list
     * are locked and before the 5 s CheckIsConnected watchdog is started.
     */
    public abstract void startNetworking(String ip);

    /**
     * Sets the activity that controls this fragment.
     *
     * @param activity The controlling activity that holds the whole presentation holder.
     */
    @Override
    public void setActivity(MainActivityControllerActivity activity) {
        this.activity = activity;
    }

    public void setEndApplicationCallback(EndApplicationCallback endApplicationCallback) {
        this.endApplicationCallback = endApplicationCallback;
    }

    protected ApplicationController session;
    private EndApplicationCallback endApplicationCallback;

    public float getXFraction() {
        return width;
    }

    public void setXFraction(float width) {
    }


    public void bringLogosOnTop() {
        logo.bringToFront();
    }

    /**
     * Starts EasyTracker for the host activity on every start. The Discovery screen view is sent
     * only on the first start, because startup is cleared here.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            easyTracker = EasyTracker.getInstance(getActivity().getApplicationContext());
            easyTracker.activityStart(getActivity());
            if (startup) {
                startup = false;
                easyTracker.set("&cd", "Discovery");
                easyTracker.send(MapBuilder.createAppView().build());
            }
        }
    }

    /**
     * Pairs with activityStart in onStart. easyTracker is only assigned there.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            easyTracker.activityStop(getActivity());
        }
    }

    /**
     * Resets the per-view flags, creates the queues, the adapter and the fonts, and sizes the list
     * before any layout animation runs. The rest of the setup waits for onActivityCreated, once
     * the inflated views exist.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = ((ApplicationController) getActivity().getApplication());
        if (activity == null) {
            activity = session.getActivityController();
        }
        firstTimeAnimation = true;
        discoveryScrollable = true;
        successfullyConnected = false;
        colorStatusReceived = false;
        challengeMessage = false;
        // Opening with one of these two errors means a session already exists. The screen
        // therefore counts itself as connected, which keeps networkConnected from acting again. It
        // also registers for session callbacks and asks the session for the microphone color
        // status.
        if (errorCode == ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS || errorCode == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
            successfullyConnected = true;
            setAllSessionCallbacks();
            tooManyMicsConnected = true;
            session.getMicColorStatus();
        }
        if (errorCode != ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS || errorCode == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
            activity.setActivityInTransition(false);
        }

        // Typefaces are loaded from assets once per view and reused by every label this class
        // styles.
        graphik_light = Typeface.createFromAsset(activity.getAssets(), "fonts/Graphik_Light.otf");
        graphik_medium = Typeface.createFromAsset(activity.getAssets(), "fonts/Graphik_Medium.otf");

        graphik_regular = Typeface.createFromAsset(activity.getAssets(), "fonts/Graphik_Regular.otf");

        emptyItem = new EmptyItem();
        fragmentView = inflater.inflate(R.layout.com_ralverio_companionutil_layout_activity_discovery_grid_fragment, container, false);


        // These queues only exist so that early callbacks find non-null queues.
        // startDiscoverySettings replaces both before a scan runs, and the single token put into
        // semaphore lets the first queued bundle through.
        serverQueue = new LinkedBlockingQueue<DiscoveryItemBundle>(50);

        semaphore = new LinkedBlockingQueue<EmptyItem>(1);
        try {
            semaphore.put(new EmptyItem());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
        }

        width = session.getWidth();
        height = session.getHeight();
        listOfDiscoveryItems = new HashMap<Integer, RelativeLayout>();
        context = activity.getApplicationContext();
        overAllLayout = (CustomRelativeLayout) fragmentView.findViewById(R.id.overall_layout);
        overAllLayout.setScreenWidth(width);
        mList = new ArrayList<DiscoveryServerData>();

        // Used by startDiscovery to read this device's IP address and subnet mask for the
        // broadcast scan.
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        mDiscovery = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        singStarImageLayoutView = (RelativeLayout) fragmentView.findViewById(R.id.singStarMicLogoSignLayout);
        TextView connectionInformation = (TextView) fragmentView.findViewById(R.id.connectionInformation);
        Typeface.createFromAsset(activity.getAssets(), "Graphik-Semibold.otf");
        setImageLayoutView((RelativeLayout) fragmentView.findViewById(R.id.singStarMicLogoIdLayout));
        main_discovery_layout = (RelativeLayout) fragmentView.findViewById(R.id.main_discovery_layout_main);
        bufferBetweenHelpAndLogo = (RelativeLayout) fragmentView.findViewById(R.id.bufferBetweenHelpAndIcon);
        bufferBetweenHelpAndLogo.setVisibility(View.INVISIBLE);
        bufferBetweenEndOfButtonToEndOfScreen = (RelativeLayout) fragmentView.findViewById(R.id.bufferBetweenEndOfButtonToEndOfScreen);
        searchBox = (RelativeLayout) fragmentView.findViewById(R.id.searchBox);
        searchText = (TextView) fragmentView.findViewById(R.id.searchText);
        tryAgainText = (TextView) fragmentView.findViewById(R.id.tryAgainText);
        tryAgainText.setTypeface(graphik_medium);
        searchSpinnerInner = (ImageView) fragmentView.findViewById(R.id.searchInner);
        searchSpinnerOuter = (ImageView) fragmentView.findViewById(R.id.searchOutter);
        searchSpinnerLayout = (RelativeLayout) fragmentView.findViewById(R.id.searchSpinnerLayout);
        hideSetupLayout = (RelativeLayout) fragmentView.findViewById(R.id.hideSetupLayout);
        hideSetupLayout.setBackgroundColor(getResources().getColor(R.color.discoveryBackground));
        discoveryItemsLayout = (RelativeLayout) fragmentView.findViewById(R.id.disoveryItemsLayout);
        iconBelowSearchingSign = (RelativeLayout) fragmentView.findViewById(R.id.iconBelowSearchingSign);
        questionMarkLayout = (RelativeLayout) fragmentView.findViewById(R.id.questionMarkLayout);
        RelativeLayout.LayoutParams oParams = (RelativeLayout.LayoutParams) overAllLayout
                .getLayoutParams();
        oParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        listView = (ListView) fragmentView.findViewById(R.id.discoveryGridview);

        // The adapter gets mList, the screen size and this fragment, and is bound to the list
        // here. The rows are filled later by handlerMessage through adapter.add and
        // adapter.remove.
        adapter = new CompanionUtilServerGridAdapter(activity.getResources(), activity, R.layout.com_ralverio_companionutil_layout_column_grid, mList, activity.getAssets(), height, this, width);
        //Set to true so the items are not clickable during an animation
        adapter.setAnimationInProgress(true);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The list gets whatever height is left after the rounded heights of the task bar, the
        // search box and the select-your-system label. For example, height 2000 with those parts
        // at 100, 150 and 120 px leaves 1630 px. handlerMessage divides that same figure by six
        // for its row step.
        float totalHeight = height - (Math.round(DiscoveryDimensions.taskBarRatio * height) + Math.round(DiscoveryDimensions.heightOfSearchBox * height)
                + Math.round(height * DiscoveryDimensions.heightOfSelectYourPs3));
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) listView.getLayoutParams();
        params.height = (int) totalHeight;
        activity.getApplicationContext().getPackageManager();
        activity.removeBlurImage();
        return fragmentView;
    }

    private void doInitialSetup() {

    }

    /**
     * Set all the session callback to the instance of this class
     */
    private void setAllSessionCallbacks() {
        // The fragment becomes the session's game sequence, error and mic-state listener.
        // resetAllSessionCallbacks undoes this before the screen is left, so later session events
        // are not delivered here.
        session.setGameSequenceCallbacks(this, this);
        session.setErrorCallback(this);
        session.setMicStateCallback(this);
    }

    /**
     * Reset all of the callbacks to inactive values
     */
    private void resetAllSessionCallbacks() {
        // Called from initiateCodeSequence and from the success path of networkConnected, just
        // before the transition to the next screen is requested.
        session.setGameSequenceCallbacks(null, null);
        session.setErrorCallback(null);
        session.setMicStateCallback(null);
    }

    /**
     * Prepare the animated view of the singstar logo used in the start up animation.
     */
    private synchronized void doStartUpAnimation() {
        // Builds animatedLogoView for the start-up reveal. Its width is the logo width and its
        // height adds the tail, logoWidth times (1 + heightOfTail). If height times
        // widthOfSingstarLogo is 300 and heightOfTail is 0.2, the view is 300 by 360 px.
        if (appEnded || destroyed || !isAdded() || getActivity() == null) return;
        int logoWidth = (int) (height * DiscoveryDimensions.widthOfSingstarLogo);
        int logoHeight = (int) ((height * DiscoveryDimensions.widthOfSingstarLogo) + (DiscoveryDimensions.heightOfTail * (height * DiscoveryDimensions.widthOfSingstarLogo)));
        SingStarLogoDrawable singstar = new SingStarLogoDrawable(width, height, (int) (DiscoveryDimensions.widthOfSingstarLogo * height), singstarText, getActivity().getResources().getColor(R.color.singstarLogoRed));

        // The level starts at 0, and the animation in onActivityCreated raises it to 10000 in step
        // with its interpolated time.
        cDrawable = new CustomLogoClipDrawable(singstar, Gravity.TOP | Gravity.LEFT, ClipDrawable.VERTICAL, logoHeight, logoWidth, 2, false);
        cDrawable.setLevel(0);
        android.widget.RelativeLayout.LayoutParams logParams = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
        animatedLogoView = new ImageView(session);
        animatedLogoView.setBackgroundDrawable(cDrawable);
        animatedLogoView.setAdjustViewBounds(true);
        animatedLogoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        animatedLogoView.setLayoutParams(logParams);
        // If the host layout is missing, the activity is finished instead of showing the reveal.
        if (singStarImageLayoutView != null) {
            singStarImageLayoutView.bringToFront();
        } else {
            activity.finishActivity();
        }

    }

    /**
     * The setup order matters. addButtonAndIcons creates logo, singstarText, singstarLogo and
     * singstarMicButton, and setLayeringSettings and the visibility code below use them. The
     * coordinate caching further down must read positions after both layout methods have placed
     * their views.
     */
    @Override
    public void onActivityCreated(
            Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addDiscoveryItemLayout();
        addButtonAndIcons();
        setLayeringSettings();
        this.activity.setHelpIconVisibility(View.VISIBLE);
        // While a connection attempt is pending, discoveryScrollable is false. Consuming
        // ACTION_MOVE here stops the list from scrolling, while other events still reach the list.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE && !discoveryScrollable) {
                    return true;
                }
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (appEnded || destroyed || !isAdded() || listView == null || adapter == null) {
                    //This line below is necessary since maybe the screen was moved to the background or suspended.
                    return;
                }
                // When a drag or fling starts, every attached row is painted back to the default
                // background and text color, so no row keeps a pressed highlight as it scrolls
                // away. The adapter is told the list is moving until scrolling goes idle.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    int count = listView.getChildCount();

                    adapter.setListMoving(true);
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View v = listView.getChildAt(i);
                        RelativeLayout relativeView = ((RelativeLayout) v.findViewById(R.id.main_discovery_layout_main));
                        TextView textView = ((TextView) v.findViewById(R.id.main_discovery_text));
                        relativeView.setBackgroundColor(getResources().getColor(R.color.discoveryBackground));
                        textView.setTextColor(getResources().getColor(R.color.searchBoxColor));
                    }
                } else {
                    adapter.setListMoving(false);
                }
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectItemInList(parent, position, v);
            }
        });
        // On a fresh start the static logo views stay hidden until the clipped reveal has drawn
        // the logo. A screen returned to with goingBackStatus keeps them visible.
        if (!goingBackStatus) {
            logo.setVisibility(View.INVISIBLE);
            singstarText.setVisibility(View.INVISIBLE);
            singstarLogo.setVisibility(View.INVISIBLE);
            imageLayoutView.setVisibility(View.INVISIBLE);
        }
        wifiName = getWifiName();
        noGamesFound = false;
        if (firstTimeAnimation) {

            if (errorCode == ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS || errorCode == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
                session.getMicColorStatus();
            }
            // Caches the starting Y of the views that handlerMessage and moveAllDiscoveryItemsDown
            // later move by fixed deltas. singstarImageCoord is overwritten with its layout Y plus
            // the task bar and label heights, so it matches the position the list shifts start
            // from.
            logoYCoord = (int) logo.getY();
            singstarImageCoord = (int) singStarImageLayoutView.getY();
            firstTimeAnimation = false;
            singstarImageCoord = (int) (singStarImageLayoutView.getY() + Math.round(DiscoveryDimensions.taskBarRatio * height)
                    + Math.round(height * DiscoveryDimensions.heightOfSelectYourPs3));

            imageLayoutViewCoord = (int) imageLayoutView.getY();
            if (transitionAnimation) {
                activity.completeTransition(ApplicationController.Screen.DISCOVERY,
                        R.color.singstarLogoRed, false);
            }
            // The reveal runs only on a fresh start with no pending error. The other cases show
            // the logo as already laid out.
            if (!goingBackStatus && errorCode == ConnectionErrorCodes.ERROR_INVALID) {

                // The logo drawable needs singstarText's measured size, so a worker polls every
                // 100 ms until its width is positive. It then hands the animation to the UI
                // thread, and gives up if the fragment was detached or destroyed in the meantime.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Wait until the logo text has been laid out
                        while (isAdded() && !destroyed && singstarText != null && (singstarText.getWidth() <= 0)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!isAdded() || destroyed || getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (appEnded || destroyed || !isAdded()) {
                                    //This line below is necessary since maybe the screen was moved to the background or suspended.
                                    return;
                                }
                                doStartUpAnimation();
                                singStarImageLayoutView.addView(animatedLogoView);
                                Animation anim = new Animation() {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        super.applyTransformation(interpolatedTime, t);
                                        if (appEnded || destroyed || !isAdded()) {
                                            //This line below is necessary since maybe the screen was moved to the background or suspended.
                                            return;
                                        }
                                        // Maps animation progress onto the drawable level. Halfway
                                        // through, interpolatedTime 0.5 gives level 5000.
                                        cDrawable.setLevel((int) (10000 * interpolatedTime));
                                    }
                                };
                                anim.setDuration(500);
                                // Uses a software layer for the view whose clip drawable is
                                // stepped on every frame of the 500 ms reveal.
                                animatedLogoView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
                                animatedLogoView.startAnimation(anim);
                                anim.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public synchronized void onAnimationEnd(Animation animation) {
                                        if (appEnded || destroyed || !isAdded()) {
                                            //This line below is necessary since maybe the screen was moved to the background or suspended.
                                            return;
                                        }
                                        // When firstTime is false, the clipped copy is hidden and
                                        // the real logo views are shown. The logo host is resized
                                        // to a square one logo width wide, and imageLayoutView
                                        // slides over 400 ms to task bar plus gap plus one logo
                                        // width, directly under the logo. When firstTime is true,
                                        // goToHelpActivity is called 1 s later instead.
                                        if (!firstTime) {
                                            animatedLogoView.setVisibility(View.GONE);
                                            logo.setVisibility(View.VISIBLE);
                                            singstarText.setVisibility(View.VISIBLE);
                                            singstarLogo.setVisibility(View.VISIBLE);
                                            imageLayoutView.setVisibility(View.VISIBLE);
                                            imageLayoutView.removeView(animatedLogoView);
                                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) singStarImageLayoutView.getLayoutParams();
                                            layoutParams.width = (int) ((DiscoveryDimensions.widthOfSingstarLogo * height));
                                            layoutParams.height = (int) ((DiscoveryDimensions.widthOfSingstarLogo * height));
                                            singStarImageLayoutView.setLayoutParams(layoutParams);
                                            singStarImageLayoutView.bringToFront();
                                            singstarText.bringToFront();
                                            singstarLogo.bringToFront();
                                            ObjectAnimator animX2 = ObjectAnimator.ofFloat(imageLayoutView, "x", 0f);
                                            // Example: height 2000 with task bar 100 px, gap 100
                                            // px and logo width 300 px gives a target y of 500 for
                                            // imageLayoutView.
                                            int microphoneLogoSpace = (int) ((height * DiscoveryDimensions.taskBarRatio) + (height * DiscoveryDimensions.taskBarToStartOfSingstarLogo)
                                                    + (height * DiscoveryDimensions.widthOfSingstarLogo));
                                            ObjectAnimator animY3 = ObjectAnimator.ofFloat(imageLayoutView, "y",
                                                    microphoneLogoSpace);
                                            int animationTime = 400;
                                            AnimatorSet animSetXY3 = new AnimatorSet();
                                            animSetXY3.playTogether(animY3);
                                            animSetXY3.setDuration(animationTime);
                                            animSetXY3.start();
                                            animSetXY3.addListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator arg0) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator arg0) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator arg0) {
                                                    HelperViewAnimations.getSlideDownTitleBarAnimation(true);
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator arg0) {

                                                }
                                            });
                                        } else {
                                            // The handler is created inside an animation callback
                                            // on the UI thread, so the delayed goToHelpActivity
                                            // call also runs there. The call is skipped if
                                            // onDetach has cleared activity by then.
                                            Handler helpActivityHandler = new Handler();
                                            helpActivityHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (activity != null)
                                                        activity.goToHelpActivity(true);
                                                }
                                            }, 1000);
                                        }
                                    }
                                });
                            }
                        });

                    }

                }).start();

            }

        }
    }

    /**
     * Select an item within the list of discovered ps3 units.
     *
     * @param parent The adapter view of which this item belongs
     * @param position The position of which the item is in within the linked list of items
     * @param v The view found within the adapter.
     */
    private synchronized void selectItemInList(AdapterView<?> parent, int position,
                                               View v) {
        // Rows whose item reports getEmpty are ignored. For a real server the row's spinners are
        // shown, the list is locked, and the connection starts at the row's IP address. userName
        // is kept so initiateCodeSequence can pass it on to the PIN entry screen.
        if (appEnded || destroyed || getActivity() == null) return;

        item = (DiscoveryServerData) parent
                .getItemAtPosition(position);
        if (!item.getEmpty()) {
            selectedView = v;
            innerSpinner = (ImageView) v.findViewById(R.id.spinner_inner);
            RelativeLayout layout = ((RelativeLayout) v.findViewById(R.id.main_discovery_layout_main));
            userName = item.getName();
            outerSpinner = (ImageView) v.findViewById(R.id.spinner_outer);
            checkMark = ((ImageView) v.findViewById(R.id.check_mark));
            // Locks the list before networking starts. The touch listener then eats ACTION_MOVE,
            // and the adapter disables its items, so a second row cannot be chosen while this
            // attempt is pending.
            discoveryScrollable = false;
            innerSpinner.setVisibility(View.VISIBLE);
            outerSpinner.setVisibility(View.VISIBLE);
            AnimationSet animSet = (AnimationSet) AnimationUtils.
                    loadAnimation(getActivity(), R.anim.animate_rotate);
            animSet.setFillAfter(true);
            animSet.setFillBefore(true);

            outerSpinner.startAnimation(animSet);
            adapter.setAllItemsEnabled(false);
            adapter.setIsEnabled(false);
            adapter.setAnimationInProgress(false);
            startNetworking(item.getIpAddress());
            listView.setVerticalScrollBarEnabled(false);
            listView.setClickable(false);
            // Checks after a delay whether the connection has been established
            checkIsConnected = new CheckIsConnected();
            // Arms the 5 s watchdog. networkConnected and errorOccured interrupt it, and
            // initiateCodeSequence disarms it by nulling the field.
            checkIsConnected.start();
            // The synthetic ACTION_UP sent straight to the row ends its pressed state, since the
            // list is made unclickable before the user lifts the finger.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0));
        }
    }

    /**
     * Set the layering setting of the icons and body text by bringing them physically closer for the user.
     */
    private void setLayeringSettings() {
        // bringToFront moves a view to the end of its parent's child order, so a later call puts a
        // view above earlier ones in the same parent. connectPhoneText is raised twice, so its
        // final position comes from the second call, and singstarText, raised last, ends above its
        // siblings.
        connectPhoneText.bringToFront();
        singstarMicButton.bringToFront();
        imageLayoutView.bringToFront();
        logo.bringToFront();
        singStarImageLayoutView.bringToFront();
        singstarLogo.bringToFront();
        connectPhoneText.bringToFront();
        singstarText.bringToFront();
    }

    /**
     * Set up the items found within the layout for this activity
     */
    private void addDiscoveryItemLayout() {
        // Sizes the search-box pieces from screen ratios, with spinner sizes taken from height for
        // both sides so they stay square. For example, height 2000 and a spinner ratio of 0.05
        // give a 100 by 100 px spinner.
        android.widget.RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchText.getLayoutParams();
        layoutParams.width = (int) (width * DiscoveryDimensions.searchingTextWidth);
        layoutParams.height = (int) (height * DiscoveryDimensions.searchingTextHeight);
        searchText.setText(R.string.ID_SEARCHING);
        searchText.setTypeface(graphik_light);
        int paddingPixels = (int) (DiscoveryDimensions.distanceBetweenSearchItemsRatio * height);
        detectingPs3Text = (TextView) fragmentView.findViewById(R.id.detectingPs3Text);
        detectingPs3Text.setTypeface(graphik_medium);
        detectingPs3Text.setPadding(0, paddingPixels, 0, paddingPixels);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) detectingPs3Text.getLayoutParams();
        layoutParams1.width = (int) (width * DiscoveryDimensions.widthDetectingPS3Text);
        layoutParams1.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) searchSpinnerInner.getLayoutParams();
        layoutParams2.height = (int) (height * DiscoveryDimensions.searchSpinnerInner);
        layoutParams2.width = (int) (height * DiscoveryDimensions.searchSpinnerInner);
        searchSpinnerInner.setLayoutParams(layoutParams2);
        searchSpinnerInner.setBackgroundDrawable(AssetLoader.getDrawable("spinner_searching_inner.png", getActivity().getAssets()));
        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) searchSpinnerOuter.getLayoutParams();
        layoutParams3.height = (int) (height * DiscoveryDimensions.searchSpinnerOuter);
        layoutParams3.width = (int) (height * DiscoveryDimensions.searchSpinnerOuter);
        searchSpinnerOuter.setLayoutParams(layoutParams3);
        searchSpinnerOuter.setBackgroundDrawable(AssetLoader.getDrawable("spinner_searching_outer.png", getActivity().getAssets()));
        searchSpinnerOuter.requestLayout();
        selectYourPS3Text = (TextView) fragmentView.findViewById(R.id.selectYourPS3Text);
        // The select-your-system rectangle is a custom view drawn into iconBelowSearchingSign. The
        // label above it is half the screen wide and one label ratio tall.
        ps3Rectangle = new SelectPS3RectangleView(context, width, height);
        iconBelowSearchingSign.addView(ps3Rectangle);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectYourPS3Text.getLayoutParams();
        params.height = (int) (height * DiscoveryDimensions.heightOfSelectYourPs3);
        params.width = width / 2;
        selectYourPS3Text.setLayoutParams(params);
        selectYourPS3Text.setText(R.string.ID_SELECT_YOUR_SYSTEM);
        selectYourPS3Text.setTypeface(graphik_medium);
        searchBox.setBackgroundColor(getResources().getColor(R.color.searchBoxColor));
        iconBelowSearchingSign.bringToFront();
        selectYourPS3Text.bringToFront();
    }

    /**
     * Adds the buttons and icons to the relative layout
     */
    private void addButtonAndIcons() {
        // horizontalSpace centers the square logo. With width 1080 and a 300 px logo it is (1080 −
        // 300) / 2 = 390 px on each side, applied to the logo host here and to imageLayoutView
        // below.
        int singstarLogoWidth = (int) (DiscoveryDimensions.widthOfSingstarLogo * height);
        int widthLessLogo = width - singstarLogoWidth;
        int horizontalSpace = widthLessLogo / 2;
        RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) singStarImageLayoutView.getLayoutParams();
        logoLayoutParams.setMargins(horizontalSpace, 0, 0, 0);
        // The drawn logo view is added to the overall layout. Its Y is cached here and read again
        // in onActivityCreated after layout.
        logo = new DrawSingstarLogo(context, width, height);
        logoYCoord = (int) logo.getY();
        overAllLayout.addView(logo);
        overAllLayout.setBackgroundColor(getResources().getColor(R.color.discoveryBackground));
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) bufferBetweenHelpAndLogo.getLayoutParams();
        // The buffer spans the task bar plus the gap above the logo. For height 2000 with ratios
        // giving 100 and 100 px, it is 200 px tall.
        layoutParams1.height = (int) (DiscoveryDimensions.taskBarRatio * height + DiscoveryDimensions.taskBarToStartOfSingstarLogo * height);
        bufferBetweenHelpAndLogo.setLayoutParams(layoutParams1);
        bufferBetweenHelpAndLogo.bringToFront();
        int paddingPixels = (int) (DiscoveryDimensions.distanceBetweenSearchItemsRatio * height);
        errorItemLayout = (RelativeLayout) fragmentView.findViewById(R.id.errorItemsLayout);
        errorBox = (RelativeLayout) fragmentView.findViewById(R.id.errorBox);
        hazardImage = (ImageView) fragmentView.findViewById(R.id.hazardSign);
        RelativeLayout.LayoutParams
                layoutImageParams = (RelativeLayout.LayoutParams) hazardImage.getLayoutParams();
        layoutImageParams.setMargins(0, paddingPixels, 0, 0);
        layoutImageParams.height = (int) (height * DiscoveryDimensions.errorHazardSign);
        layoutImageParams.width = (int) (height * DiscoveryDimensions.errorHazardSign);
        hazardImage.setImageDrawable(AssetLoader.getDrawable("exlamation_mark.png", getActivity().getAssets()));
        bigErrorText = (TextView) fragmentView.findViewById(R.id.bigErrorText);
        float paddingAndImageHeight = (height * DiscoveryDimensions.errorHazardSign) + paddingPixels * 3;
        explanatoryErrorText = (TextView) fragmentView.findViewById(R.id.explanatoryErrorText);
        explanatoryErrorText.setTypeface(graphik_light);
        explanatoryErrorText.setPadding(0, 0, 0, 0);

        android.widget.RelativeLayout.LayoutParams errorBoxLayoutParams = (RelativeLayout.LayoutParams)
                explanatoryErrorText.getLayoutParams();
        errorBoxLayoutParams.width = (int) (width * DiscoveryDimensions.errorExplanatoryWidth);
        errorBoxLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        android.widget.RelativeLayout.LayoutParams errorBoxLayoutParams2 = (RelativeLayout.LayoutParams)
                bigErrorText.getLayoutParams();
        errorBoxLayoutParams2.width = (int) (width * DiscoveryDimensions.errorExplanatoryWidth);
        errorBoxLayoutParams2.height = (int) (height * DiscoveryDimensions.errorMessageHeight);
        bigErrorText.setPadding(0, paddingPixels, 0, paddingPixels);
        bigErrorText.setTypeface(graphik_medium);
        tryAgainTextLayout = (RelativeLayout) fragmentView.findViewById(R.id.tryAgainTextLayout);
        tryAgainLayout = (RelativeLayout) fragmentView.findViewById(R.id.tryAgainLayout);
        errorAnimationBox = (ImageView) fragmentView.findViewById(R.id.errorAnimationBox);
        RelativeLayout.LayoutParams errorBoxLayout = (RelativeLayout.LayoutParams) errorBox.getLayoutParams();
        // errorBox is one search box tall, the same distance the error panel moves in its
        // one-search-box steps elsewhere, and it starts hidden.
        errorBoxLayout.height = Math.round(DiscoveryDimensions.heightOfSearchBox * height);
        errorBox.setLayoutParams(errorBoxLayout);
        errorBox.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams errorBoxLayout1 = (RelativeLayout.LayoutParams) tryAgainTextLayout.getLayoutParams();
        // The try-again text is width / 3.5 wide. For width 1080 that is 308.57, rounded to 309
        // px.
        errorBoxLayout1.width = (int) Math.round(width / 3.5);
        tryAgainTextLayout.setLayoutParams(errorBoxLayout1);
        RelativeLayout tryAgainIconLayout = (RelativeLayout) fragmentView.findViewById(R.id.tryAgainIconLayout);
        RelativeLayout.LayoutParams errorBoxLayout2 = (RelativeLayout.LayoutParams) tryAgainIconLayout.getLayoutParams();
        errorBoxLayout2.setMargins(0, 0, width / 30, 0);
        tryAgainIcon = (ImageView) fragmentView.findViewById(R.id.tryAgainIcon);
        tryAgainIcon.setImageDrawable(AssetLoader.getDrawable("try_again_icon.png", getActivity().getAssets()));
        RelativeLayout.LayoutParams errorBoxLayout3 = (RelativeLayout.LayoutParams) tryAgainIcon.getLayoutParams();
        // The icon is the button height divided by 2.5. For a 150 px button it is 60 by 60 px.
        errorBoxLayout3.height = Math.round((int) (DiscoveryDimensions.tryAgainButton * height / 2.5));
        errorBoxLayout3.width = Math.round((int) (DiscoveryDimensions.tryAgainButton * height / 2.5));
        RelativeLayout.LayoutParams errorBoxLayout4 = (RelativeLayout.LayoutParams) tryAgainLayout.getLayoutParams();
        errorBoxLayout4.height = Math.round(DiscoveryDimensions.tryAgainButton * height);
        tryAgainLayout.setLayoutParams(errorBoxLayout4);
        singStarImageLayoutView.requestLayout();

        // singstarText, singstarLogo and singstarMicButton all share this one square LayoutParams
        // instance, one logo width on each side.
        RelativeLayout.LayoutParams singstarLogoParams = new RelativeLayout.LayoutParams(singstarLogoWidth, singstarLogoWidth);
        singstarText = new ImageView(session);
        singstarText.setAdjustViewBounds(true);
        singstarText.setScaleType(ImageView.ScaleType.FIT_CENTER);
        singstarText.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);

        singstarText.setPadding((int) (width * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToSignIconHorizontal),
                (int) (height * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToMicIconVertical),
                (int) (width * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToSignIconHorizontal),
                (int) (height * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToMicIconVertical));
        singstarText.setLayoutParams(singstarLogoParams);
        singstarText.setBackgroundColor(getResources().getColor(R.color.singstarLogoRed));
        singstarText.setImageDrawable(AssetLoader.getDrawable("singstar-logo.png", getActivity().getAssets()));
        singStarImageLayoutView.addView(singstarText);
        singStarImageLayoutView.bringToFront();
        singstarLogo = new ImageButton(session);
        singstarLogo.setPadding((int) (width * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToMicIconHorizontal),
                (int) (height * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToMicIconVertical),
                (int) (width * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToMicIconHorizontal),
                (int) (height * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToMicIconVertical));
        singstarLogo.setLayoutParams(singstarLogoParams);
        singstarLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        singstarLogo.setBackgroundColor(getResources().getColor(R.color.singstarLogoRed));
        singstarLogo.setImageDrawable(AssetLoader.getDrawable("phone-as-mic-white.png", getActivity().getAssets()));

        if (errorCode != ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS
                || errorCode == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
            ObjectAnimator animXSingstar = ObjectAnimator.ofFloat(singstarLogo, "x", 0);
            ObjectAnimator animYSingstar = ObjectAnimator.ofFloat(singstarLogo, "y", DiscoveryDimensions.widthOfSingstarLogo * height - 2);
            AnimatorSet animSetXYSingstar = new AnimatorSet();
            animSetXYSingstar.playTogether(animXSingstar, animYSingstar);
            animSetXYSingstar.start();
            animSetXYSingstar.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
        }
        singStarImageLayoutView.addView(singstarLogo);
        singstarText.bringToFront();
        RelativeLayout.LayoutParams layoutImageParams1 = (RelativeLayout.LayoutParams) imageLayoutView.getLayoutParams();
        layoutImageParams1.setMargins(horizontalSpace, 0, horizontalSpace, 0);
        imageLayoutView.requestLayout();
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());

        // The label sits bottom-centered in imageLayoutView, at connectPhoneTextHorizontal of the
        // width and twice connectPhoneTextVertical of the height.
        connectPhoneText =
                new AutoResizeTextView(session,
                        60f, 1);
        connectPhoneText.setText(R.string.ID_CONNECT);
        connectPhoneText.setTypeface(graphik_medium);
        connectPhoneText.setMaxLines(1);
        connectPhoneText.setTextColor(getResources().getColor(R.color.taskbarColor));
        connectPhoneText.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams layoutConnectPhone
                = new RelativeLayout.LayoutParams(
                (int) (width * DiscoveryDimensions.connectPhoneTextHorizontal), (int) (height * DiscoveryDimensions.connectPhoneTextVertical) * 2);
        layoutConnectPhone.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutConnectPhone.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        connectPhoneText.setLayoutParams(layoutConnectPhone);
        singstarMicButton = new ImageButton(session);
        singstarMicButton.setPadding((int) (width * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToMicIconHorizontal),
                (int) (height * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToMicIconVertical),
                (int) (width * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToMicIconHorizontal),
                (int) (height * DiscoveryDimensions.buttonPressedSpacedBetweenEdgeOfLogoToMicIconVertical));
        singstarMicButton.setLayoutParams(singstarLogoParams);
        singstarMicButton.setAdjustViewBounds(true);
        singstarMicButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        singstarMicButton.setBackgroundColor(getResources().getColor(R.color.singstarMicColor));
        // ACTION_DOWN shows the pressed colors. ACTION_UP disables the button so the start
        // sequence cannot run twice, plays the select sound on a worker thread, and then runs
        // singstarButtonPressed on the UI thread. The listener returns true for every event.
        singstarMicButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (appEnded || destroyed || !isAdded()) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    singstarMicButton.setBackgroundColor(getResources().
                            getColor(R.color.singstarMicColorPressed));
                    singstarMicButton.setImageDrawable(AssetLoader.getDrawable("phone-as-mic-white.png", activity.getAssets()));
                    connectPhoneText.setTextColor(getResources().getColor(R.color.singstarMicColor));


                }
                if (event.getAction() == MotionEvent.ACTION_UP && getActivity() != null) {
                    if (appEnded || destroyed || !isAdded()) {
                        return true;
                    }
                    singstarMicButton.setEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null || appEnded || destroyed || !isAdded()) return;
                            if (appEnded || destroyed || !isAdded()) {
                                return;
                            }
                            SoundEffects.select.playSound(getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    singstarButtonPressed();
                                }
                            });
                        }


                    }).start();
                }
                return true;
            }

        });

        singstarMicButton.setImageDrawable(AssetLoader.getDrawable("phone-as-mic-grey.png", activity.getAssets()));
        imageLayoutView.addView(connectPhoneText);
        imageLayoutView.addView(singstarMicButton);

        // With a pending connection error the button area is hidden, because the screen opens on
        // the error panel rather than on the welcome state.
        if (errorCode == ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS
                || errorCode == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
            imageLayoutView.setVisibility(View.GONE);
            connectPhoneText.setVisibility(View.GONE);
            singstarMicButton.setVisibility(View.GONE);
        }
        // The lower buffer is whatever height remains under two logo widths. For example, 2000 −
        // (100 + 100 + 300 × 2) = 1200 px.
        int bufferAtTheLowerEndOfScreen = height -
                ((int) (DiscoveryDimensions.taskBarRatio * height)
                        + (int) (DiscoveryDimensions.taskBarToStartOfSingstarLogo * height)
                        + (int) (DiscoveryDimensions.widthOfSingstarLogo * height) * 2);


        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) bufferBetweenEndOfButtonToEndOfScreen.getLayoutParams();
        layoutParams3.height = bufferAtTheLowerEndOfScreen;
        bufferBetweenEndOfButtonToEndOfScreen.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) searchBox
                .getLayoutParams();
        layoutParams2.height = (int) (DiscoveryDimensions.heightOfSearchBox * height);
        int searchBoxByRatio = (int) Math.ceil(height - (DiscoveryDimensions.taskBarRatio * height));
        ObjectAnimator animX = ObjectAnimator.ofFloat(discoveryItemsLayout, "x", 0f);
        // A 1 ms animation parks discoveryItemsLayout just below the bottom edge (y = height)
        // before anything is shown.
        ObjectAnimator animY = ObjectAnimator.ofFloat(discoveryItemsLayout, "y",
                height);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.setDuration(1).playTogether(animX, animY);
        ObjectAnimator animX23 = ObjectAnimator.ofFloat(errorItemLayout, "x", 0f);
        ObjectAnimator animY23;
        // For an incoming error, the panel is placed one search box above the bottom edge so its
        // box shows at once. Otherwise it is parked at y = height, just below the screen.
        if (errorCode == ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS
                || errorCode == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
            float heightToMove = height - DiscoveryDimensions.heightOfSearchBox * height;
            errorMessageItemsLayoutY = (height - DiscoveryDimensions.heightOfSearchBox * height);
            animY23 = ObjectAnimator.ofFloat(errorItemLayout, "y", heightToMove);
            errorItemLayout.setVisibility(View.VISIBLE);
            errorBox.setVisibility(View.VISIBLE);
        } else {
            animY23 = ObjectAnimator.ofFloat(errorItemLayout, "y", height);
        }
        final AnimatorSet animSetXY2 = new AnimatorSet();
        // A 1 ms set places the error panel and discoveryItemsLayout together. It reuses animX and
        // animY, whose own set animSetXY is configured but not started.
        animSetXY2.setDuration(1).playTogether(animX23, animY23, animX, animY);
        animSetXY2.start();
        animSetXY2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (appEnded || destroyed || !isAdded() ||
                        errorItemLayout == null || discoveryItemsLayout == null) {
                    return;
                }
                // The real Y values are cached only after this placement, because every later move
                // is computed relative to these caches.
                errorMessageItemsLayoutY = errorItemLayout.getY();
                discoveryItemsLayoutY = discoveryItemsLayout.getY();
                hideSetupLayout.setVisibility(View.GONE);
                // && binds tighter than ||, so this runs for a fresh start with no error, or for
                // either error code whatever goingBackStatus is.
                if (!goingBackStatus && errorCode == ConnectionErrorCodes.ERROR_INVALID
                        || errorCode == ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS
                        || errorCode == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
                    // Snaps imageLayoutView just under the task bar and gap in 1 ms. For an error
                    // start, the error panel then slides in through setTooManyMics with its
                    // startup slide enabled.
                    ObjectAnimator animX2 = ObjectAnimator.ofFloat(imageLayoutView, "x", 0f);
                    ObjectAnimator animY2 = ObjectAnimator.ofFloat(imageLayoutView, "y",
                            ((height * DiscoveryDimensions.taskBarRatio) + (height * DiscoveryDimensions.taskBarToStartOfSingstarLogo)));
                    AnimatorSet animSetXY3 = new AnimatorSet();
                    animSetXY3.playTogether(animY2);
                    animSetXY3.setDuration(1);

                    animSetXY3.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }
                    });
                    animSetXY3.start();
                    if (errorCode == ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS) {
                        setTooManyMics(true, ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS);
                    } else if (errorCode == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
                        setTooManyMics(true, ConnectionErrorCodes.ERROR_VERSION_MISMATCH);
                    }

                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });

    }

    /**
     * Runs when a user clicks on the singstar icon.
     */
    private synchronized void singstarButtonPressed() {
        // Moves the screen from its welcome state to scanning with four 400 ms slides. When
        // imageLayoutView arrives, anim1Finished hides the button area. When discoveryItemsLayout
        // arrives, anim2Finished caches its Y and starts discovery, so scanning begins only after
        // the layout is in place.
        if (appEnded || destroyed || !isAdded()) {
            //This line below is necessary since maybe the screen was moved to the background or suspended.
            return;
        }
        // Clears any error state left in the session from an earlier attempt before a new scan can
        // report new errors.
        session.resetErrorOccured();
        buttonPressed = true;
        singstarLogo.setVisibility(View.VISIBLE);
        singStarImageLayoutView.bringToFront();
        singstarMicButton.setBackgroundColor(getResources().getColor(R.color.singstarMicColor));
        singstarMicButton.setImageDrawable(AssetLoader.getDrawable("phone-as-mic-grey.png"
                , activity.getAssets()));
        connectPhoneText.setTextColor(getResources().getColor(R.color.taskbarColor));


        ObjectAnimator animX = ObjectAnimator.ofFloat(discoveryItemsLayout, "x", 0f);
        // The list rises one search box height from its cached Y. The cache is not updated here
        // but refreshed from the view in anim2Finished.
        ObjectAnimator animY = ObjectAnimator.ofFloat(discoveryItemsLayout, "y",
                discoveryItemsLayoutY - (int) (DiscoveryDimensions.heightOfSearchBox * height));
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.setDuration(buttonPressAnimationTime).playTogether(animX, animY);
        animSetXY.start();
        ObjectAnimator animX2 = ObjectAnimator.ofFloat(singstarLogo, "x", 0f);
        ObjectAnimator animY2 = ObjectAnimator.ofFloat(singstarLogo, "y", 0f);
        AnimatorSet animSetXY2 = new AnimatorSet();
        animSetXY2.setDuration(buttonPressAnimationTime).playTogether(animX2, animY2);
        animSetXY2.start();
        //Slide the logo text up out of view
        ObjectAnimator animX4 = ObjectAnimator.ofFloat(singstarText, "x", 0f);
        // singstarText moves up by one logo width, and singstarLogo moves to the host's origin,
        // taking its place.
        ObjectAnimator animY4 = ObjectAnimator.ofFloat(singstarText, "y",
                -(int) (height * DiscoveryDimensions.widthOfSingstarLogo));
        AnimatorSet animSetXY4 = new AnimatorSet();
        animSetXY4.setDuration(buttonPressAnimationTime).playTogether(animX4, animY4);
        animSetXY4.start();

        ObjectAnimator animY3 = ObjectAnimator.ofFloat(imageLayoutView, "y",
                ((height * DiscoveryDimensions.taskBarRatio) + (height * DiscoveryDimensions.taskBarToStartOfSingstarLogo)));
        AnimatorSet animSetXY3 = new AnimatorSet();
        animSetXY3.playTogether(animY3);
        animSetXY3.setDuration(buttonPressAnimationTime);
        animSetXY3.start();


        animSetXY3.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (appEnded || destroyed || !isAdded()) {
                    //This line below is necessary since maybe the screen was moved to the background or suspended.
                    return;
                }
                anim1Finished();
            }
        });

        animSetXY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (appEnded || destroyed || !isAdded()) {
                    //This line below is necessary since maybe the screen was moved to the background or suspended.
                    return;
                }
                anim2Finished();

            }
        });

        // The outer search spinner starts rotating for the scan. setFillAfter and setFillBefore
        // keep the rotation state applied outside the animation's running time.
        AnimationSet animSet = (AnimationSet) AnimationUtils.
                loadAnimation(getActivity(), R.anim.animate_rotate);
        animSet.setFillAfter(true);
        animSet.setFillBefore(true);

        searchSpinnerOuter.startAnimation(animSet);
    }

    /**
     * Runs after animation 1 has stopped.
     */
    private synchronized void anim1Finished() {
        // Hides the button area once its slide has finished, since it now lies behind the logo.
        if (appEnded || destroyed || !isAdded()) {
            //This line below is necessary since maybe the screen was moved to the background or suspended.
            return;
        }
        imageLayoutView.setVisibility(View.GONE);
        connectPhoneText.setVisibility(View.GONE);
        singstarMicButton.setVisibility(View.GONE);
    }

    /**
     * Runs after animation 2 has stopped.
     */
    private synchronized void anim2Finished() {
        if (appEnded || destroyed || !isAdded()) {
            //This line below is necessary since maybe the screen was moved to the background or suspended.
            return;
        }
        // Reading the real Y after the slide keeps discoveryItemsLayoutY in step with the view
        // before the first server shifts it.
        discoveryItemsLayoutY = discoveryItemsLayout.getY();
        startDiscoverySettings();
    }

    /**
     * Upon successful calling the singstar button, start a
     * new discovery queue thread.
     */
    private synchronized void startDiscoverySettings() {
        // Each call starts a clean scan with new queues, a token, a new DiscoveryQueueThread, a
        // fresh BroadcastDiscovery and a new 5 s no-games timer. Assigning discoveryQueueThread
        // makes any earlier DiscoveryQueueThread leave its loop, since that loop runs only while
        // the field names the thread running it.
        if (appEnded || destroyed || !isAdded()) {
            //This line below is necessary since maybe the screen was moved to the background or suspended.
            return;
        }
        serverQueue = new LinkedBlockingQueue<DiscoveryItemBundle>(50);

        semaphore = new LinkedBlockingQueue<EmptyItem>(1);
        try {
            semaphore.put(new EmptyItem());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        discoveryQueueThread = new DiscoveryQueueThread();
        discoveryQueueThread.start();
        startDiscovery();
        noGameTimeout = new NoGameTimeOut();
        noGameTimeout.start();
    }

    /**
     * Upon the user clicking on the try again icon after a discovery failure has occurred
     */
    private synchronized void noGamesFoundClick() {
        // Reverses setNoGamesFound in three steps: a 700 ms slide down by the try-again height, a
        // 700 ms wipe of the box snapshot, and a 1 ms drop of one search box. The two moves add
        // back exactly what setNoGamesFound took from errorMessageItemsLayoutY, and then a new
        // scan starts.
        if (appEnded || destroyed || !isAdded()) return;
        errorItemLayout.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        adapter.setListMoving(false);
        tryAgainLayout.setBackgroundColor(getResources().getColor(R.color.discoveryBackground));
        ObjectAnimator animX23 = ObjectAnimator.ofFloat(errorItemLayout, "x", 0f);
        ObjectAnimator animY23 = ObjectAnimator.ofFloat(errorItemLayout, "y",
                (errorMessageItemsLayoutY + Math.round(DiscoveryDimensions.tryAgainButton * height)));
        errorMessageItemsLayoutY += Math.round(DiscoveryDimensions.tryAgainButton * height);
        AnimatorSet animSetXY22 = new AnimatorSet();
        int newTimeToComplete = 700;
        animSetXY22.setDuration(newTimeToComplete).playTogether(animX23, animY23);
        animSetXY22.start();
        animSetXY22.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (appEnded || destroyed || !isAdded()) return;
                // The cast expects the CustomLogoClipDrawable that setNoGamesFound installed in
                // errorAnimationBox. setReverse(true) is set on it before the same 0 to 10000
                // level sweep runs again.
                final CustomLogoClipDrawable cDrawable = (CustomLogoClipDrawable) errorAnimationBox.getDrawable();
                cDrawable.setReverse(true);
                adapter.setAnimationInProgress(true);
                errorBox.setVisibility(View.VISIBLE);
                errorBox.bringToFront();
                // On the first frame, the live errorBox is hidden and the snapshot is brought
                // forward at full level, so the switch from the real box to its drawn copy shows
                // no gap. Later frames set the level from the interpolated time.
                Animation anim = new Animation() {
                    boolean first = true;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        if (appEnded || destroyed || !isAdded()) return;
                        if (!first) {
                            cDrawable.setLevel((int) (10000 * interpolatedTime));
                        } else {
                            errorBox.setVisibility(View.INVISIBLE);
                            errorAnimationBox.bringToFront();
                            cDrawable.setLevel(10000);
                            first = false;
                        }
                    }
                };
                anim.setDuration(newTimeToComplete);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (appEnded || destroyed || !isAdded()) return;
                        ObjectAnimator animX23 = ObjectAnimator.ofFloat(errorItemLayout, "x", 0f);
                        ObjectAnimator animY23 = ObjectAnimator.ofFloat(errorItemLayout, "y",
                                (errorMessageItemsLayoutY + Math.round(DiscoveryDimensions.heightOfSearchBox * height)));
                        errorMessageItemsLayoutY += Math.round(DiscoveryDimensions.heightOfSearchBox * height);
                        AnimatorSet animSetXY22 = new AnimatorSet();
                        animSetXY22.setDuration(1).playTogether(animX23, animY23);
                        animSetXY22.start();
                        animSetXY22.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }
                        });
                        // The scan restarts only after the panel is fully parked again, so a new
                        // no-games timeout starts from a settled layout.
                        startDiscoverySettings();
                        noGamesFound = false;
                    }
                });
                errorAnimationBox.startAnimation(anim);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });

    }

    /**
     * Shows the "no games found" error message with its try again button.
     */
    private void setNoGamesFound() {
        // A shown connection error panel takes precedence. While anErrorHasOccurred is set, the
        // no-games panel is not shown over it.
        if (appEnded || destroyed || !isAdded() || anErrorHasOccurred) return;
        if (mDiscovery != null) {
            mDiscovery.stopDiscovery();
        }
        // The try-again button shows its pressed color on ACTION_DOWN and runs noGamesFoundClick
        // on ACTION_UP. It returns true for every event, so it takes all touches on the button.
        tryAgainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (appEnded || destroyed || !isAdded()) return true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tryAgainLayout.setBackgroundColor(getResources().
                            getColor(R.color.singstarMicColorPressed));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    noGamesFoundClick();
                }
                return true;
            }
        });
        SoundEffects.notification.playSound(getActivity());
        ObjectAnimator animX23 = ObjectAnimator.ofFloat(errorItemLayout, "x", 0f);
        // The panel first jumps up one search box in 1 ms. Its box snapshot is then revealed over
        // 700 ms, and finally it slides up by the try-again height to expose the button.
        float newY = errorMessageItemsLayoutY - (DiscoveryDimensions.heightOfSearchBox * height);
        ObjectAnimator animY23 = ObjectAnimator.ofFloat(errorItemLayout, "y", newY);
        final AnimatorSet animSetXY22 = new AnimatorSet();
        animSetXY22.setDuration(1).playTogether(animX23, animY23);
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (appEnded || destroyed || !isAdded()) return;
                    tryAgainText.setText(R.string.ID_TRY_AGAIN);
                    tryAgainText.invalidate();
                    explanatoryErrorText.bringToFront();
                    String mainError = getResources().getString(R.string.ID_NO_GAMES_FOUND);

                    String explanatoryMessage = getResources().getString(R.string.ID_NO_GAMES_FOUND_SYSTEM);
                    bigErrorText.setText(mainError);
                    explanatoryErrorText.setText(explanatoryMessage);
                    animSetXY22.start();
                    animSetXY22.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator arg0) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {

                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            if (appEnded || destroyed || !isAdded()) return;
                            // Re-reads the cache from the view after the 1 ms move, so the
                            // try-again slide below starts from the panel's actual position.
                            errorMessageItemsLayoutY = errorItemLayout.getY();
                            errorItemLayout.setVisibility(View.VISIBLE);
                            errorItemLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            errorItemLayout.bringToFront();
                            // errorBox is drawn into an ARGB_8888 bitmap of its current size and
                            // shown through a clip drawable in errorAnimationBox. errorBox needs a
                            // laid-out, non-zero size, since createBitmap rejects a zero width or
                            // height. The real box is made transparent, then invisible, so only
                            // the animated copy is seen.
                            Bitmap b = Bitmap.createBitmap(errorBox.getWidth(), errorBox.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(b);
                            errorBox.draw(canvas);
                            // width / boxHeight is integer division. For width 1080 and a 150 px
                            // box, 1080 / 150 gives 7, and times 4 gives 28.
                            int boxSize = (int) Math.ceil(width / Math.round(DiscoveryDimensions.heightOfSearchBox * height)) * 4;
                            final CustomLogoClipDrawable cDrawable = new CustomLogoClipDrawable(new BitmapDrawable(b), Gravity.TOP | Gravity.LEFT, ClipDrawable.VERTICAL, Math.round(DiscoveryDimensions.heightOfSearchBox * height), width,
                                    boxSize, false);
                            cDrawable.setLevel(0);
                            errorBox.setAlpha(0.00f);
                            android.widget.RelativeLayout.LayoutParams errorBoxLayout = (RelativeLayout.LayoutParams) errorAnimationBox.getLayoutParams();
                            errorBoxLayout.height = Math.round(DiscoveryDimensions.heightOfSearchBox * height);
                            errorAnimationBox.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            errorAnimationBox.setImageDrawable(cDrawable);
                            errorAnimationBox.setLayoutParams(errorBoxLayout);
                            Animation anim = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    super.applyTransformation(interpolatedTime, t);
                                    if (appEnded || destroyed || !isAdded()) return;
                                    cDrawable.setLevel((int) (10000 * interpolatedTime));
                                }
                            };
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (appEnded || destroyed || !isAdded()) return;
                                    ObjectAnimator animX23 = ObjectAnimator.ofFloat(errorItemLayout, "x", 0f);
                                    ObjectAnimator animY23 = ObjectAnimator.ofFloat(errorItemLayout, "y", errorMessageItemsLayoutY - Math.round(DiscoveryDimensions.tryAgainButton * height));
                                    errorMessageItemsLayoutY = errorMessageItemsLayoutY - Math.round(DiscoveryDimensions.tryAgainButton * height);
                                    AnimatorSet animSetXY = new AnimatorSet();
                                    animSetXY.setDuration(700).playTogether(animX23, animY23);
                                    animSetXY.start();
                                    animSetXY.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }
                                    });
                                }
                            });
                            anim.setDuration(700);
                            errorAnimationBox.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
                            errorAnimationBox.startAnimation(anim);
                            errorBox.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {

                        }
                    });

                }

            });
    }

    private boolean isUserPlayingOnePlayerGame() {
        // True only when the session reports exactly one microphone slot in total and that slot is
        // free.
        if (session.getTotalAvailableMicSlots() == 1 && session.getTotalFreeMicSlots() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Animates the too many mics error message.  This error message can be activated by
     * other non-error marking functions to display a message relating to a completed network state transition.
     * The messages are 'error' messages belonging to the library however not necessarily a error.
     *
     * @param startupAnimations To indicate whether or not the animation to pop the error message.
     * @param errorType         The type of error that is going to be displayed.
     */
    private synchronized void setTooManyMics(boolean startupAnimations,
                                             int errorType) {
        // Picks the headline and explanation from errorType. Any code other than the three listed
        // gets the generic unknown-error text in both fields.
        if (appEnded || destroyed || !isAdded()) return;
        String mainError;
        String explanatoryMessage;
        if (errorType == ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS) {
            mainError = getResources().getString(R.string.ID_CONNECTION_FAILED);
            explanatoryMessage = getResources().getString(R.string.ID_TOO_MANY_DEVICES);
        } else if (errorType == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
            mainError = getResources().getString(R.string.ID_UPDATE_REQUIRED);
            explanatoryMessage = getResources().getString(R.string.ID_UPDATE_NEEDED_APP_STORE);
        } else if (errorType == ConnectionErrorCodes.NO_GAMES_FOUND) {
            mainError = getResources().getString(R.string.ID_NO_GAMES_FOUND);
            explanatoryMessage = getResources().getString(R.string.ID_NO_GAMES_FOUND_SYSTEM);
        } else {
            mainError = getResources().getString(R.string.ID_UNKNOWN_ERROR_OCCURRED);
            explanatoryMessage = getResources().getString(R.string.ID_UNKNOWN_ERROR_OCCURRED);
        }
        tryAgainText.invalidate();
        bigErrorText.setText(mainError);
        explanatoryErrorText.setText(explanatoryMessage);
        // With startupAnimations, discoveryItemsLayout jumps up one search box in 1 ms. The panel
        // then slides up by the try-again height over 700 ms, and only after that is the
        // activity's in-transition flag cleared. SetErrorTask passes false and leaves the moves to
        // moveAllDiscoveryItemsDown and setErrorTaskCallback.
        if (startupAnimations && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (appEnded || destroyed || !isAdded()) return;
                    errorItemLayout.setVisibility(View.VISIBLE);
                    errorItemLayout.bringToFront();
                    errorBox.setAlpha(1.0f);

                    ObjectAnimator animXObj = ObjectAnimator.ofFloat(discoveryItemsLayout, "x", 0f);
                    float discoveryItemsLayoutYFloat = discoveryItemsLayoutY - (int) (DiscoveryDimensions.heightOfSearchBox * height);
                    ObjectAnimator animY2 = ObjectAnimator.ofFloat(discoveryItemsLayout, "y", discoveryItemsLayoutYFloat);
                    discoveryItemsLayoutY = discoveryItemsLayoutY - (int) (DiscoveryDimensions.heightOfSearchBox * height);
                    AnimatorSet animSetXY2 = new AnimatorSet();
                    animSetXY2.setDuration(1).playTogether(animXObj, animY2);
                    animSetXY2.start();
                    animSetXY2.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (appEnded || destroyed || !isAdded()) return;
                            errorItemLayout.setLayerType(ImageView.LAYER_TYPE_NONE, null);
                            ObjectAnimator animX23 = ObjectAnimator.ofFloat(errorItemLayout, "x", 0f);
                            ObjectAnimator animY23 = ObjectAnimator.ofFloat(errorItemLayout, "y", errorMessageItemsLayoutY - Math.round(DiscoveryDimensions.tryAgainButton * height));
                            errorMessageItemsLayoutY = errorMessageItemsLayoutY - Math.round(DiscoveryDimensions.tryAgainButton * height);
                            AnimatorSet animSetXY = new AnimatorSet();
                            animSetXY.setDuration(700).playTogether(animX23, animY23);
                            animSetXY.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (appEnded || destroyed || !isAdded()) return;
                                    activity.setActivityInTransition(false);
                                }
                            });

                            animSetXY.start();

                        }
                    });

                }

            });
        }
        // If the game failed to connect as a result of a version mismatch, the user will have an update button
        if (errorType == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
            tryAgainIcon.setImageDrawable(AssetLoader.getDrawable("update_icon.png", getActivity().getAssets()));
            tryAgainText.setText(R.string.ID_UPDATE);
            // For a version mismatch the button becomes an update button. On release it opens the
            // store listing through an ACTION_VIEW intent and sends −1 through
            // sendFunctionalityMessage.
            tryAgainLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (appEnded || destroyed || !isAdded()) return true;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tryAgainLayout.setBackgroundColor(getResources().
                                getColor(R.color.singstarMicColorPressed));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        tryAgainLayout.setBackgroundColor(getResources().getColor(R.color.discoveryBackground));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.draratro.singstar"));
                        startActivity(intent);
                        session.sendFunctionalityMessage(-1);
                    }
                    return true;
                }
            });
        } else {
            tryAgainIcon.setImageDrawable(AssetLoader.getDrawable("try_again_icon.png", getActivity().getAssets()));
            tryAgainText.setText(R.string.ID_TRY_AGAIN);
            // For every other error the button stays a try-again button. On release it removes the
            // panel, which also restarts the scan, and sends −1 through sendFunctionalityMessage.
            tryAgainLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (appEnded || destroyed || !isAdded()) return true;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tryAgainLayout.setBackgroundColor(getResources().
                                getColor(R.color.singstarMicColorPressed));
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        removeTooManyConnectionsErrorMessage();
                        session.sendFunctionalityMessage(-1);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Removes the error message that could be displayed when a maximum number of connections was
     * reached or some other connection error occurred.
     * The try again button also calls this function.
     */
    private void removeTooManyConnectionsErrorMessage() {
        // Reverses the error panel's slide-in. tooManyMicsConnected and anErrorHasOccurred are
        // cleared only after the wipe-out, so errorConnecting calls that arrive during the
        // animation are still ignored.
        if (appEnded || destroyed || !isAdded()) return;
        // Unlocks the rows, stops the network audio service and restarts the search spinner. The
        // panel then slides down by the try-again height over 700 ms, and a snapshot of the box is
        // wiped out. Finally the panel drops one search box in 1 ms and a new scan starts. The
        // moves add back what setTooManyMics or setErrorTaskCallback and moveAllDiscoveryItemsDown
        // took away.
        setListViewEnabled(true);
        resetNetworkRelatedServices();
        adapter.setAnimationInProgress(true);
        AnimationSet animSet = (AnimationSet) AnimationUtils.
                loadAnimation(getActivity(), R.anim.animate_rotate);
        animSet.setFillAfter(true);
        animSet.setFillBefore(true);
        searchSpinnerOuter.startAnimation(animSet);
        errorItemLayout.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        tryAgainLayout.setBackgroundColor(getResources().getColor(R.color.discoveryBackground));
        ObjectAnimator animX23 = ObjectAnimator.ofFloat(errorItemLayout, "x", 0f);
        ObjectAnimator animY23 = ObjectAnimator.ofFloat(errorItemLayout, "y", errorMessageItemsLayoutY + Math.round(DiscoveryDimensions.tryAgainButton * height));
        errorMessageItemsLayoutY = errorMessageItemsLayoutY + Math.round(DiscoveryDimensions.tryAgainButton * height);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.setDuration(700).playTogether(animX23, animY23);

        animSetXY.start();
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (appEnded || destroyed || !isAdded()) return;
                adapter.setListMoving(false);
                adapter.setAnimationInProgress(true);
                Bitmap b = Bitmap.createBitmap(errorBox.getWidth(), errorBox.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                errorBox.draw(canvas);
                // This wipe builds its drawable with boxSize times 2 and a last constructor flag
                // of true, where the reveal in setNoGamesFound uses times 4 and false.
                int boxSize = (int) Math.ceil(width / Math.round(DiscoveryDimensions.heightOfSearchBox * height)) * 2;
                final CustomLogoClipDrawable cDrawable = new CustomLogoClipDrawable(new BitmapDrawable(b), Gravity.TOP | Gravity.LEFT, ClipDrawable.VERTICAL, Math.round(DiscoveryDimensions.heightOfSearchBox * height), width,
                        boxSize, true);
                cDrawable.setLevel(0);
                errorBox.setAlpha(0.00f);
                errorAnimationBox.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
                android.widget.RelativeLayout.LayoutParams errorBoxLayout = (RelativeLayout.LayoutParams) errorAnimationBox.getLayoutParams();
                errorBoxLayout.height = Math.round(DiscoveryDimensions.heightOfSearchBox * height);
                errorAnimationBox.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                errorAnimationBox.setImageDrawable(cDrawable);
                errorBox.setVisibility(View.VISIBLE);
                errorBox.bringToFront();
                Animation anim = new Animation() {
                    boolean first = true;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        if (appEnded || destroyed || !isAdded()) return;
                        if (!first) {
                            cDrawable.setLevel((int) (10000 * interpolatedTime));
                        } else {
                            errorBox.setVisibility(View.INVISIBLE);
                            errorAnimationBox.bringToFront();
                            cDrawable.setLevel(10000);
                            first = false;
                        }
                    }

                };
                anim.setDuration(700);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (appEnded || destroyed || !isAdded()) return;
                        tooManyMicsConnected = false;
                        anErrorHasOccurred = false;
                        ObjectAnimator animX23 = ObjectAnimator.ofFloat(errorItemLayout, "x", 0f);
                        ObjectAnimator animY23 = ObjectAnimator.ofFloat(errorItemLayout, "y", errorMessageItemsLayoutY + Math.round(DiscoveryDimensions.heightOfSearchBox * height));
                        errorMessageItemsLayoutY = errorMessageItemsLayoutY + Math.round(DiscoveryDimensions.heightOfSearchBox * height);
                        AnimatorSet animSetXY = new AnimatorSet();
                        animSetXY.setDuration(1).playTogether(animX23, animY23);
                        animSetXY.start();
                        startDiscoverySettings();
                    }
                });
                errorAnimationBox.startAnimation(anim);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
    }

    /**
     * Only rows attached to the list at the moment the runnable runs are changed. The loop is
     * posted to the UI thread, so callers on worker threads can use it.
     */
    @Override
    public void setListViewEnabled(final boolean enable) {
        getActivity();
        if (appEnded || destroyed || !isAdded() || getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appEnded || destroyed || !isAdded() || listView == null) {
                    return;
                }
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View v = listView.getChildAt(i);
                    if (v != null) {
                        if (enable) v.setEnabled(true);
                        else v.setEnabled(false);
                    }
                }

            }
        });
    }

    /**
     * Set the transparency of the listview
     */
    private void setGridViewVisibility(boolean setTransparent) {
        if (appEnded || destroyed || !isAdded()) return;

        // Runs last − first + 1 times, once per visible row. For example, visible positions 3 to 8
        // give 6 rows at child indices 0 to 5. Backgrounds get alpha 120 of 255 when transparent
        // and full alpha otherwise.
        for (int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++) {

            final View view = listView.getChildAt(i);

            if (view != null) {
                Logger.Info("View", "View exists");

                if (setTransparent) {
                    Drawable bg = view.getBackground();
                    if (bg != null) {
                        Logger.Info("Testing alpha low", String.valueOf(i));
                        bg.setAlpha(120);
                    }
                } else {
                    Drawable bg = view.getBackground();
                    if (bg != null) {
                        Logger.Info("Testing alpha high", String.valueOf(i));
                        bg.setAlpha(255);
                    }
                }

            }
        }
    }

    /**
     * Starts the discovery on the network.
     */
    private void startDiscovery() {
        // Builds the scan from this device's IP address and its subnet mask, both read through
        // wifiManager. Results come back through addServer and deleteServer. An
        // IllegalArgumentException from construction or start is swallowed, and this call then
        // starts no scan.
        try {
            mDiscovery = new BroadcastDiscovery(this, NetworkUtil.getSubnetMask(NetworkUtil.getIpAddress(wifiManager)),
                    NetworkUtil.getIpAddress(wifiManager));
            mDiscovery.startDiscovery();
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Converts an integer to a string
     *
     * @param ip The IP address to be converted from Little Endian to Big Endian
     * @return Big Endian formatted IP address.
     */
    public String intToIp(int ip) {
        String fourthPart = String.valueOf((ip >> 24) & 0xFF);
        String thirdPart = String.valueOf((ip >> 16) & 0xFF);
        String secondPart = String.valueOf((ip >> 8) & 0xFF);
        String firstPart = String.valueOf(ip & 0xFF);
        return firstPart + "." + secondPart + "." + thirdPart + "." + fourthPart;
    }

    @Override
    public void onPause() {
        // Stops the receiver, the scan and the no-games timer while paused. The SSID is recorded
        // here so onResume can tell whether the network changed in between.
        super.onPause();
        paused = true;
        getActivity().unregisterReceiver(wifiReceiver);
        if (mDiscovery != null) {
            mDiscovery.stopDiscovery();
        }

        if (noGameTimeout != null) {
            noGameTimeout.interrupt();
            noGameTimeout = null;
        }
        wifiName = getWifiName();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Get current ssid name
        String currentSSID = getWifiName();
        // The network counts as changed unless both SSIDs are non-null and equal. Two null SSIDs
        // also count as a change.
        if ((wifiName != null && !wifiName.equals(currentSSID))
                || (wifiName == null && currentSSID == null) ||
                (wifiName == null && currentSSID != null) || (wifiName != null && currentSSID == null)) {
            if (buttonPressed) {
                // The wifi connection changed while paused, so return to discovery mode and re-perform
                // discovery.
                if (mDiscovery != null) {
                    mDiscovery.stopDiscovery();
                }

                // Picks the reset that matches what is on screen: the no-games panel is dismissed
                // through its try-again path, and a connection error panel is removed. Otherwise
                // the rows are moved down and cleared and a new scan starts.
                if (noGamesFound) {
                    noGamesFoundClick();
                    Logger.Info("discovery", "no games found, tryAgain click performed.");
                } else if (tooManyMicsConnected) {
                    Logger.Info("discovery", "no games found, too many mics connected, click performed.");
                    removeTooManyConnectionsErrorMessage();
                } else {
                    moveAllDiscoveryItemsAndShowErrorMessage();
                }
            }
        } else if (mDiscovery != null && buttonPressed) {
            // On the same network the paused scan resumes. The no-games timer is restarted only
            // when no error panel is showing.
            mDiscovery.startDiscovery();
            if (!noGamesFound && !tooManyMicsConnected) {
                noGameTimeout = new NoGameTimeOut();
                noGameTimeout.start();
            }
        }
    }

    /**
     * Move all discovery items down the display screen.
     */
    private synchronized void moveAllDiscoveryItemsAndShowErrorMessage() {
        if (appEnded || destroyed || !isAdded()) return;
        // moveAllDiscoveryItemsDown lowers errorMessageItemsLayoutY by one search box at once, and
        // the lines below add it back. The cache therefore ends unchanged, while the rows move
        // down and the list is cleared through moveAllDiscoveryItems.
        moveAllDiscoveryItemsDown(this, false);

        //Animate the error message box
        ObjectAnimator animX23 = ObjectAnimator.ofFloat(errorItemLayout, "x", 0f);
        ObjectAnimator animY23 = ObjectAnimator.ofFloat(errorItemLayout, "y", errorMessageItemsLayoutY + Math.round(DiscoveryDimensions.heightOfSearchBox * height));
        errorMessageItemsLayoutY = errorMessageItemsLayoutY + Math.round(DiscoveryDimensions.heightOfSearchBox * height);
        AnimatorSet animSetXY23Errorbox = new AnimatorSet();
        animSetXY23Errorbox.setDuration(1).playTogether(animX23, animY23);
        animSetXY23Errorbox.start();
        //Right after the layout is animated, perform a discovery
        startDiscoverySettings();
    }

    @Override
    public void onDetach() {
        // Unbinds the adapter, releases drawables and drops view references. Listeners or threads
        // that still fire after this find isAdded false and stop at their guards.
        super.onDetach();
        if (listView != null) listView.setAdapter(null);
        if (adapter != null) {
            adapter.destroy();
            adapter = null;
        }
        if (cDrawable != null) {
            cDrawable.destroy();
            cDrawable = null;
        }
        overAllLayout.removeAllViews();
        iconBelowSearchingSign.removeAllViews();
        activity = null;
        singstarText = null;
        singstarLogo = null;
        singstarMicButton = null;
        tryAgainLayout = null;
        listView = null;
        serverQueue = null;
        semaphore = null;
        if (ps3Rectangle != null) {
            ps3Rectangle.invalidate();
            ps3Rectangle = null;

        }

        emptyItem = null;
        discoveryItemsLayout = null;
        mList = null;
        imageLayoutView = null;
        singStarImageLayoutView = null;
        if (logo != null) {
            logo.invalidate();
            logo = null;
        }

        session = null;
        easyTracker = null;
        context = null;
        System.gc();
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        // destroyed is set first so that posted runnables and listeners stop at their guards. When
        // appEnded is true, only the drawables are unbound and the scan stopped, and threads and
        // listeners are left as they are.
        destroyed = true;
        UnbindViews.unbindDrawables(overAllLayout);
        if (mDiscovery != null) mDiscovery.stopDiscovery();
        if (!appEnded) {
            mDiscovery = null;
            if (discoveryQueueThread != null) {
                discoveryQueueThread.interrupt();
                discoveryQueueThread = null;
            }
            UnbindViews.unbindDrawables(main_discovery_layout);
            singstarMicButton.setOnTouchListener(null);
            tryAgainLayout.setOnTouchListener(null);
            if (listView != null) {
                listView.setOnTouchListener(null);
                listView.setOnScrollListener(null);
                listView.setOnItemClickListener(null);
            }
            if (noGameTimeout != null) {
                noGameTimeout.interrupt();
                noGameTimeout = null;
            }

            endApplicationCallback = null;
        }
    }

    /**
     * Get the name of the wireless network of which this device is actively connected to.
     *
     * @return A name representing the ssid of the wireless network of which this devices is currently connected to.
     */
    private String getWifiName() {
        // Returns the SSID exactly as WifiInfo reports it. onResume compares it as a whole string
        // with the one recorded earlier.
        WifiManager wifiMgr = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    /**
     * An inner class used to receive networking intents.
     */
    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // On a connectivity broadcast with no active network, or one that is not Wi-Fi, the
            // scan stops and the no-games text is shown through SetErrorTask. A Wi-Fi connection
            // coming back is not acted on here.
            ConnectivityManager conMan = (ConnectivityManager) c
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = conMan.getActiveNetworkInfo();
            if (net == null || net.getType() != ConnectivityManager.TYPE_WIFI) {
                // The wifi connection is gone
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopDiscovery();
                            SetErrorTask task = new SetErrorTask(ConnectionErrorCodes.NO_GAMES_FOUND);
                            task.run();
                        }
                    });
                }
            }

        }
    }

    /**
     * An empty item added to a queue to control the animation of
     * added and remove elements from the queue
     */
    protected class EmptyItem {
    }

    /**
     * Used to hold the type of message to place a discovery item
     * in the queue and the discovery item itself.
     */
    private class DiscoveryItemBundle {
        /**
         * Pairs a message type with the server it concerns. addServer and deleteServer build
         * these, and DiscoveryQueueThread unpacks them for handlerMessage.
         */
        public DiscoveryItemBundle(int messageType, DiscoveryServerData serverData) {
            this.messageType = messageType;
            this.serverData = serverData;
        }

        public int messageType;
        public DiscoveryServerData serverData;
    }

    /**
     * Thread used to collect all objects of type DiscoveryItemBundle
     */
    private class DiscoveryQueueThread extends Thread {

        @Override
        public void run() {
            // Loops while discoveryQueueThread still names this thread. It takes the token first
            // and the bundle second, so at most one bundle is being animated at a time. An
            // interrupt from stopDiscovery or NoGameTimeOut breaks a blocking take, and the loop
            // then sees the cleared field and ends.
            Thread thisThread = Thread.currentThread();
            while (AbstractDiscoverFragment.this.discoveryQueueThread == thisThread) {
                if (!appEnded && !destroyed && isAdded()) {
                    try {
                        if (semaphore != null && serverQueue != null) {
                            semaphore.take();
                            DiscoveryItemBundle bundle = serverQueue.take();
                            Logger.Info("Databundle", "The following data bundle is being added: " + bundle.serverData.getName());
                            handlerMessage(bundle.messageType, bundle.serverData);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * This handles all of the centralized messages that the implemented methods of this class
     * should handle.
     *
     * @param messageType The type of message to handle.
     * @param serverData  The server the message concerns.
     */
    private synchronized void handlerMessage(final int messageType, final Object serverData) {
        // Called on the queue thread, it does its work in a runnable posted to the UI thread.
        // Every path through the add and delete branches puts the token back, either when the Y
        // animation ends or at once, so the queue thread can take the next bundle.
        if (appEnded || destroyed || !isAdded() || getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appEnded || destroyed || !isAdded()) return;
                int duration = 600;
                switch (messageType) {
                    case MSG_ADD_SERVER:
                        if (semaphore == null) break;
                        // Each row step is one sixth of the list height, so six rows fill it. From
                        // the seventh server on, the layout does not move.
                        if (mList.size() < 6) {
                            float totalHeight = height - (Math.round(DiscoveryDimensions.taskBarRatio * height) + Math.round(DiscoveryDimensions.heightOfSearchBox * height)
                                    + Math.round(height * DiscoveryDimensions.heightOfSelectYourPs3));

                            // Example: list height 1630 gives round(271.67) = 272 px per row. With
                            // a 120 px label, the first server moves the layout 392 px and each
                            // later one 272 px.
                            int layoutToMoveIfFirstServer = Math.round(Math.round(totalHeight / 6.0F)
                                    + height * DiscoveryDimensions.heightOfSelectYourPs3);
                            int layoutToMoveIfLaterServer = Math.round(Math.round(totalHeight / 6.0F));
                            ObjectAnimator animX2 = ObjectAnimator.ofFloat(discoveryItemsLayout, "x", 0f);
                            ObjectAnimator animY2 = null;
                            ObjectAnimator animY3 = null;
                            ObjectAnimator animY4 = null;
                            // The size is read before adapter.add for this server, so 0 means this
                            // is the first row. That row also makes room for the label.
                            if (mList.size() == 0) {
                                animY2 = ObjectAnimator.ofFloat(discoveryItemsLayout, "y",
                                        discoveryItemsLayoutY - layoutToMoveIfFirstServer);
                                animY3 = ObjectAnimator.ofFloat(logo, "y",
                                        logoYCoord - layoutToMoveIfFirstServer);
                                animY4 = ObjectAnimator.ofFloat(singStarImageLayoutView, "y",
                                        singstarImageCoord - layoutToMoveIfFirstServer);
                                // The caches change by the same delta as the animated views.
                                // imageLayoutViewCoord moves too even though that view is not
                                // animated here, so moveAllDiscoveryItemsDown later restores all
                                // four views from consistent values.
                                discoveryItemsLayoutY = discoveryItemsLayoutY - layoutToMoveIfFirstServer;
                                logoYCoord = logoYCoord - layoutToMoveIfFirstServer;
                                singstarImageCoord = singstarImageCoord - layoutToMoveIfFirstServer;
                                imageLayoutViewCoord = imageLayoutViewCoord - layoutToMoveIfFirstServer;
                            } else {
                                animY2 = ObjectAnimator.ofFloat(discoveryItemsLayout, "y",
                                        discoveryItemsLayoutY - layoutToMoveIfLaterServer);
                                animY3 = ObjectAnimator.ofFloat(logo, "y",
                                        logoYCoord - layoutToMoveIfLaterServer);
                                animY4 = ObjectAnimator.ofFloat(singStarImageLayoutView, "y",
                                        singstarImageCoord - layoutToMoveIfLaterServer);
                                discoveryItemsLayoutY = discoveryItemsLayoutY - layoutToMoveIfLaterServer;
                                logoYCoord = logoYCoord - layoutToMoveIfLaterServer;
                                singstarImageCoord = singstarImageCoord - layoutToMoveIfLaterServer;
                                imageLayoutViewCoord = imageLayoutViewCoord - layoutToMoveIfLaterServer;
                            }
                            AnimatorSet animSetXY = new AnimatorSet();
                            animSetXY.playTogether(animX2, animY2, animY3, animY4);
                            animSetXY.setDuration(duration);
                            animSetXY.start();
                            // The listener sits on the Y animator of discoveryItemsLayout. The
                            // token is returned only when that animator ends.
                            animY2.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator arg0) {
                                    if (appEnded || destroyed || !isAdded()) return;
                                    if (semaphore != null) {
                                        try {
                                            semaphore.add(emptyItem);
                                        } catch (Exception e) {

                                        }
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator arg0) {

                                }
                            });
                        } else {
                            // Beyond six rows nothing moves, so the token is returned at once. A
                            // second add on the one-slot queue would throw, and the catch absorbs
                            // that.
                            if (semaphore != null) {
                                try {
                                    semaphore.add(emptyItem);
                                } catch (Exception e) {

                                }
                            }
                        }


                        // The row is added once the shift has started, so it appears in the space
                        // being opened.
                        adapter.add((DiscoveryServerData) serverData);
                        adapter.notifyDataSetChanged();
                        break;
                    case MSG_DELETE_SERVER:
                        if (semaphore == null) break;
                        // The size still includes the server being removed. Sizes 1 to 6 move the
                        // layout back down, and size 1 uses the larger first step to undo the
                        // first add.
                        if (mList.size() < 7) {
                            float totalHeight2 = height - (Math.round(DiscoveryDimensions.taskBarRatio * height) + Math.round(DiscoveryDimensions.heightOfSearchBox * height)
                                    + Math.round(height * DiscoveryDimensions.heightOfSelectYourPs3));

                            // If there is just one server in the list, then move by the
                            // larger height of the first item.
                            int layoutToMoveIfFirstServer = Math.round(Math.round(totalHeight2 / 6.0F)
                                    + height * DiscoveryDimensions.heightOfSelectYourPs3);
                            int layoutToMoveIfLaterServer = Math.round(Math.round(totalHeight2 / 6.0F));

                            ObjectAnimator animX3 = ObjectAnimator.ofFloat(discoveryItemsLayout, "x", 0f);
                            ObjectAnimator animY6 = null;
                            ObjectAnimator animY7 = null;
                            ObjectAnimator animY8 = null;
                            if (mList.size() == 1) {
                                animY6 = ObjectAnimator.ofFloat(discoveryItemsLayout, "y",
                                        discoveryItemsLayoutY + layoutToMoveIfFirstServer);
                                animY7 = ObjectAnimator.ofFloat(logo, "y",
                                        logoYCoord + layoutToMoveIfFirstServer);
                                animY8 = ObjectAnimator.ofFloat(singStarImageLayoutView, "y",
                                        singstarImageCoord + layoutToMoveIfFirstServer);
                                discoveryItemsLayoutY = discoveryItemsLayoutY + layoutToMoveIfFirstServer;
                                logoYCoord = logoYCoord + layoutToMoveIfFirstServer;
                                singstarImageCoord = singstarImageCoord + layoutToMoveIfFirstServer;
                                imageLayoutViewCoord = imageLayoutViewCoord + layoutToMoveIfFirstServer;
                            } else {
                                animY6 = ObjectAnimator.ofFloat(discoveryItemsLayout, "y",
                                        discoveryItemsLayoutY + layoutToMoveIfLaterServer);
                                animY7 = ObjectAnimator.ofFloat(logo, "y",
                                        logoYCoord + layoutToMoveIfLaterServer);
                                animY8 = ObjectAnimator.ofFloat(singStarImageLayoutView, "y",
                                        singstarImageCoord + layoutToMoveIfLaterServer);
                                discoveryItemsLayoutY = discoveryItemsLayoutY + layoutToMoveIfLaterServer;
                                logoYCoord = logoYCoord + layoutToMoveIfLaterServer;
                                singstarImageCoord = singstarImageCoord + layoutToMoveIfLaterServer;
                                imageLayoutViewCoord = imageLayoutViewCoord + layoutToMoveIfLaterServer;
                            }
                            AnimatorSet animSetXY2 = new AnimatorSet();
                            animSetXY2.playTogether(animX3, animY6, animY7, animY8);
                            // No duration is set, so this set runs at the animators' default of
                            // 300 ms rather than the 600 ms used when adding.
                            animSetXY2.start();
                            animY6.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator arg0) {
                                    if (appEnded || destroyed || !isAdded()) return;
                                    if (semaphore != null) {
                                        try {
                                            semaphore.add(emptyItem);
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator arg0) {

                                }
                            });
                        } else {
                            if (semaphore != null) {
                                try {
                                    semaphore.add(emptyItem);
                                } catch (Exception e) {
                                }
                            }
                        }
                        adapter.remove((DiscoveryServerData) serverData);
                        break;
                    case MSG_CHANGE_SERVER: {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    default:
                        break;
                }

            }
        });
    }

    @Override
    public synchronized void addServer(DiscoveryServerData serverData) {
        if (appEnded || destroyed || !isAdded()) return;
        if (serverQueue == null) return;
        try {
            boolean serverAlreadyAdded = false;
            for (DiscoveryServerData dp : mList) {
                if (serverData.getIpAddress().equals(dp.getIpAddress())) {
                    serverAlreadyAdded = true;
                }
            }
            for (Iterator<DiscoveryItemBundle> itValue = serverQueue.iterator(); itValue.hasNext(); ) {
                DiscoveryItemBundle queuedItem = itValue.next();
                if (queuedItem.messageType == MSG_ADD_SERVER && serverData.getIpAddress().equals(queuedItem.serverData.getIpAddress())) {
                    serverAlreadyAdded = true;
                }
            }
            // Only queue servers that are neither listed nor already waiting to be added.
            if (!serverAlreadyAdded) {
                Logger.Info("Clients", serverData.getName());
                serverQueue.add(new DiscoveryItemBundle(MSG_ADD_SERVER, serverData));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public synchronized void deleteServer(DiscoveryServerData serverData) {
        if (appEnded || destroyed || !isAdded()) return;
        if (serverQueue == null) return;
        boolean serverAlreadyAdded = false;
        for (DiscoveryServerData dp : mList) {
            if (serverData.getIpAddress().equals(dp.getIpAddress())) {
                serverAlreadyAdded = true;
            }
        }
        for (Iterator<DiscoveryItemBundle> itValue = serverQueue.iterator(); itValue.hasNext(); ) {
            DiscoveryItemBundle queuedItem = itValue.next();
            if (queuedItem.messageType == MSG_DELETE_SERVER && serverData.getIpAddress().equals(queuedItem.serverData.getIpAddress())) {
                serverAlreadyAdded = false;
            }
        }


        if (serverAlreadyAdded) {
            serverQueue.add(new DiscoveryItemBundle(MSG_DELETE_SERVER, serverData));
        }
        // The removal is only queued, so the list still counts this server. A size of 1 means the
        // list is about to become empty, so a fresh 5 s no-games timer replaces any running one.
        if (mList.size() == 1) {
            if (noGameTimeout != null) {
                noGameTimeout.interrupt();
            }
            noGameTimeout = new NoGameTimeOut();
            noGameTimeout.start();
        }
    }

    /**
     * Sleeps 5 s, then, if the list is still empty and a queue thread exists, stops that thread
     * and shows the no-games panel. An interrupt during the sleep cancels it.
     */
    private class NoGameTimeOut extends Thread {

        @Override
        public void run() {
            try {
                Thread.sleep(5000);
                if (!appEnded && !destroyed && isAdded() && mList != null && mList.size() == 0 && discoveryQueueThread != null) {
                    discoveryQueueThread.interrupt();
                    discoveryQueueThread = null;
                    noGamesFound = true;
                    setNoGamesFound();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Set by initiateCodeSequence so its work runs once per attempt, and cleared by
     * clearAnimations and onCreateView.
     */
    private boolean challengeMessage;

    @Override
    public void changeServer(DiscoveryServerData serverData) {
    }

    @Override
    public boolean initiateCodeSequence() {
        // Every path returns true. Only the first call of an attempt sends the analytics event,
        // drops the session callbacks and starts the PIN entry transition.
        if (appEnded || destroyed || !isAdded() || challengeMessage) {
            return true;
        }
        easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectionOpened", null, null).build());
        resetAllSessionCallbacks();
        challengeMessage = true;
        // Nulling the field disarms the watchdog, because checkIsConnectedValues requires it to
        // match the running thread.
        checkIsConnected = null;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (appEnded || destroyed || !isAdded() || activity == null) return;
                    if (spinner != null) {
                        spinner.clearAnimation();
                        spinner.getBackground().setAlpha(0);
                        spinner = null;
                    }
                    // clearAnimations is told not to re-enable the list, so rows stay locked
                    // during the transition.
                    clearAnimations(0, false, false);
                    item.setSelected(true);
                    checkMark.setVisibility(View.VISIBLE);
                    activity.setTransitionAnimation(R.color.white,
                            true, ApplicationController.Screen.PIN_ENTRY, userName, false);
                }
            });
        }

        return true;
    }

    @Override
    public synchronized void errorConnecting(int errorCode) {
        if (appEnded ||
                destroyed || !isAdded() ||
                anErrorHasOccurred || getActivity() == null) return;
        // The flag is latched before any branch, for the two codes that show a panel. Until
        // removeTooManyConnectionsErrorMessage clears it, further calls here and setNoGamesFound
        // return immediately. Other codes are only reported to analytics and leave it clear.
        anErrorHasOccurred = errorCode == ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS
                || errorCode == ConnectionErrorCodes.ERROR_VERSION_MISMATCH;
        // Too many connections first interrupts the no-games timer, so it cannot put its own panel
        // over this one. A version mismatch stops the whole discovery first. Other codes are only
        // reported to analytics.
        if (errorCode == ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS) {
            easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectError", "LimitReached", null).build());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (appEnded || destroyed || !isAdded()) return;
                    if (noGameTimeout != null) {
                        noGameTimeout.interrupt();
                    }
                    SetErrorTask task = new SetErrorTask(ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS);
                    task.run();
                }
            });
        } else if (errorCode == ConnectionErrorCodes.ERROR_VERSION_MISMATCH) {
            easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectError", "UnsupportedVersion", null).build());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (appEnded || destroyed || !isAdded()) return;
                    stopDiscovery();
                    SetErrorTask task = new SetErrorTask(ConnectionErrorCodes.ERROR_VERSION_MISMATCH);
                    task.run();


                }
            });
        } else {
            easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectError", "ConnectFailed", null).build());
        }


    }

    /**
     * Set by errorConnecting for the two panel codes and cleared at the end of
     * removeTooManyConnectionsErrorMessage. It blocks further errorConnecting calls and
     * setNoGamesFound while a panel is up.
     */
    private boolean anErrorHasOccurred = false;

    /**
     * An inner class that is a runnable task to be called in an asynchronous manner to show the error
     * message.
     */
    class SetErrorTask extends TimerTask {
        /**
         * The Handler is bound to the main looper, so run can be called from any thread, as the
         * callers here do directly, and the error work still happens on the UI thread.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());
        private int errorType;

        public SetErrorTask(int errorType) {
            this.errorType = errorType;
        }

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (appEnded || destroyed || !isAdded() || getActivity() == null) return;
                    SoundEffects.notification.playSound(getActivity());
                    higherPriorityReceived = true;
                    stopDiscovery();
                    // The text is set without the startup slide. moveAllDiscoveryItemsDown with
                    // true then leads to setErrorTaskCallback, which clears the rows, reveals the
                    // box and slides the panel up.
                    setTooManyMics(false, errorType);
                    moveAllDiscoveryItemsDown(AbstractDiscoverFragment.this, true);

                }
            });
        }
    }

    /**
     * Called by the {@link CheckIsConnected} thread once its delay has passed. If no connection
     * has been made, the pending connection is abandoned.
     */
    private synchronized void checkIsConnectedValues() {
        if (appEnded || destroyed || !isAdded()) return;
        // Abandons only when no code sequence has started, this thread is still the stored
        // watchdog, and no connection has been made. In every other case the row spinners are
        // hidden and their references dropped.
        if (!challengeMessage && checkIsConnected == Thread.currentThread() && !successfullyConnected) {
            if (session != null) {
                // Abandons the pending connection. The audio service is stopped, the list items
                // and scrolling are re-enabled (enableAdapter is true), and the running discovery is
                // stopped.
                session.stopNetworkAudioService(true, false, false);
                successfullyConnected = false;
                enableListViewItems();

                clearAnimations(0, false, true);
                mDiscovery.stopDiscovery();
            }

        } else if (activity != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (appEnded || destroyed || !isAdded()) return;
                    if (outerSpinner == null ||
                            innerSpinner == null) {
                        return;
                    }
                    outerSpinner.setVisibility(View.GONE);
                    innerSpinner.setVisibility(View.GONE);
                    outerSpinner = null;
                    innerSpinner = null;
                }
            });
        }
    }

    /**
     * An inner class to check after a delay whether the connection is still pending.
     */
    public class CheckIsConnected extends Thread {
        @Override
        public void run() {
            // Sleeps 5 s before checking. An interrupt from networkConnected or errorOccured ends
            // the sleep, and the catch leaves it with no further effect.
            try {
                Thread.sleep(5000);
                if (!appEnded && !destroyed && isAdded()) {
                    checkIsConnectedValues();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Re-enable the grid view so the items in the list are enabled.
     */
    private void enableListViewItems() {
        setListViewEnabled(true);
        adapter.setAnimationInProgress(true);
    }

    /**
     * Set animations back to default values.
     *
     * @param delay     Unused
     * @param runRemove Whether or not to remove a shown error message
     * @param enableAdapter Whether or not to re-enable the adapter and scrolling of the list.
     */
    private void clearAnimations(int delay, boolean runRemove, boolean enableAdapter) {
        // Posts the reset to the UI thread. The delay argument is never read. With enableAdapter
        // false, the rows and scrolling stay locked, which the success paths use while leaving the
        // screen.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (appEnded || destroyed || !isAdded()) return;
                    if (enableAdapter) {
                        adapter.setAllItemsEnabled(true);
                        adapter.setIsEnabled(true);
                        listView.setVerticalScrollBarEnabled(true);
                        discoveryScrollable = true;
                    }
                    colorStatusReceived = false;
                    challengeMessage = false;

                    if (outerSpinner != null &&
                            innerSpinner != null) {
                        outerSpinner.setVisibility(View.INVISIBLE);
                        outerSpinner.clearAnimation();
                        innerSpinner.setVisibility(View.INVISIBLE);
                        outerSpinner = null;
                        innerSpinner = null;
                    }
                    // A shown error panel is removed only when the caller asks for it with
                    // runRemove. errorOccured does, and the other callers do not.
                    if (tooManyMicsConnected && runRemove) {
                        removeTooManyConnectionsErrorMessage();
                    }

                }
            });
        }
    }

    @Override
    public void setMicState(int micIconColor, int totalAvailableSlots) {
    }

    @Override
    public void setNetworkLatency(long networkLatency) {
    }

    /**
     * Called once the network connection is established.  Shows the main menu.
     */
    @Override
    public synchronized void networkConnected() {
        // successfullyConnected makes this run once per attempt. The watchdog is interrupted so it
        // cannot abandon the connection, and the list stays locked during the main menu
        // transition.
        if (appEnded || destroyed || !isAdded() || successfullyConnected) return;
        easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectionOpened", null, null).build());
        easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectionEstablished", null, null).build());
        successfullyConnected = true;
        if (checkIsConnected != null) {
            checkIsConnected.interrupt();
            checkIsConnected = null;
        }
        clearAnimations(0, false, false);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appEnded || destroyed || !isAdded()) return;
                item.setSelected(true);
                checkMark.setVisibility(View.VISIBLE);
                resetAllSessionCallbacks();
                // Without an activity to transition, the connection is torn down instead and the
                // list is unlocked so the user can pick again.
                if (activity != null)
                    activity.setTransitionAnimation(R.color.white,
                            true, ApplicationController.Screen.MAINMENU, null, true);
                else {
                    session.stopNetworkAudioService(true, false, true);
                    successfullyConnected = false;
                    enableListViewItems();
                    clearAnimations(0, false, true);
                }
            }
        });
    }

    /**
     * Stops the network audio service.
     */
    private void resetNetworkRelatedServices() {
        if (appEnded || destroyed || !isAdded()) return;

        // Called from removeTooManyConnectionsErrorMessage so any half-open connection is stopped
        // before the panel goes and a new scan starts.
        session.stopNetworkAudioService(true, false, false);
    }

    /**
     * Input the error that was received and the description of that particular error.
     */
    @Override
    public synchronized void errorOccured(String s, GameConnectionState.GameErrorCode gameErrorCode, GameConnectionState.UnderlyingErrorType underlyingErrorType) {
        // Stops the watchdog and the network audio service, and resets the spinners and the list.
        // With runRemove true, clearAnimations also removes a shown error panel.
        if (appEnded || destroyed || !isAdded()) return;
        if (checkIsConnected != null) {
            checkIsConnected.interrupt();
            checkIsConnected = null;
        }
        // Reset session values back to default.
        session.stopNetworkAudioService(true, false, false);
        successfullyConnected = false;
        clearAnimations(0, true, true);
    }

    @Override
    public void setErrorTaskCallback(AnimatorSet animSet) {
        // Adds the listener, then starts the 600 ms set built by moveAllDiscoveryItemsDown. After
        // the rows are down, the list is cleared and the box snapshot is revealed over 700 ms. The
        // error state is then set, the scan stopped, and the panel slides up by the try-again
        // height.
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (appEnded || destroyed || !isAdded() || getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (appEnded || destroyed || !isAdded()) return;
                        if (adapter != null && mList != null) {
                            adapter.clear();
                            mList.clear();
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                errorItemLayout.setVisibility(View.VISIBLE);
                errorItemLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                errorItemLayout.bringToFront();
                Bitmap b = Bitmap.createBitmap(errorBox.getWidth(), errorBox.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                errorBox.draw(canvas);
                int boxSize = (int) Math.ceil(width / Math.round(DiscoveryDimensions.heightOfSearchBox * height)) * 4;
                final CustomLogoClipDrawable cDrawable = new CustomLogoClipDrawable(new BitmapDrawable(b), Gravity.TOP | Gravity.LEFT, ClipDrawable.VERTICAL, Math.round(DiscoveryDimensions.heightOfSearchBox * height), width,
                        boxSize, false);
                // The drawable starts at full level before the animation takes over and steps it
                // from 0 to 10000.
                cDrawable.setLevel(10000);
                errorBox.setAlpha(0.00f);
                android.widget.RelativeLayout.LayoutParams errorBoxLayout = (RelativeLayout.LayoutParams) errorAnimationBox.getLayoutParams();
                errorBoxLayout.height = Math.round(DiscoveryDimensions.heightOfSearchBox * height);
                errorAnimationBox.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                errorAnimationBox.setImageDrawable(cDrawable);
                errorAnimationBox.setLayoutParams(errorBoxLayout);
                Animation anim = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        if (appEnded || destroyed || !isAdded()) return;
                        cDrawable.setLevel((int) (10000 * interpolatedTime));
                    }
                };
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (appEnded || destroyed || !isAdded()) return;
                        // The panel's error state is latched only once the reveal has finished, so
                        // an onResume before that point still takes the plain reset path.
                        tooManyMicsConnected = true;
                        stopDiscovery();
                        ObjectAnimator animX23 = ObjectAnimator.ofFloat(errorItemLayout, "x", 0f);
                        ObjectAnimator animY23 = ObjectAnimator.ofFloat(errorItemLayout, "y", errorMessageItemsLayoutY - Math.round(DiscoveryDimensions.tryAgainButton * height));
                        errorMessageItemsLayoutY = errorMessageItemsLayoutY - Math.round(DiscoveryDimensions.tryAgainButton * height);
                        AnimatorSet animSetXY = new AnimatorSet();
                        animSetXY.setDuration(700).playTogether(animX23, animY23);
                        animSetXY.start();
                    }
                });
                anim.setDuration(700);
                errorAnimationBox.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
                errorAnimationBox.startAnimation(anim);
                errorBox.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
        animSet.start();

    }


    @Override
    public synchronized void moveAllDiscoveryItems(AnimatorSet animSet) {
        // The plain path behind moveAllDiscoveryItemsAndShowErrorMessage: it starts the set and
        // empties the list and adapter once the rows have moved down.
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (appEnded || destroyed || !isAdded() || getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (appEnded || destroyed || !isAdded()) return;
                        adapter.clear();
                        mList.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
        animSet.start();
    }

    /**
     * Move all discovery items down the screen.  The purpose of this method is to create the exact space
     * that the user needs to see the error message that will be displayed.
     *
     * @param callback         The callback used to reset animation objects after completion
     * @param setErrorTaskCall Whether the call comes from a {@link SetErrorTask}.
     */
    private synchronized void moveAllDiscoveryItemsDown(final MoveAllDiscoveryItemsDownCallback callback
            , final boolean setErrorTaskCall) {
        // Sums one step per row up to six, the first step including the label. With three rows,
        // list height 1630 and a 120 px label: 392 + 272 + 272 = 936 px. Steps use ceil here,
        // where handlerMessage rounds.
        if (appEnded || destroyed || !isAdded()) return;
        float totalHeightOfDiscovery = 0;
        float totalHeight = height - (Math.round(DiscoveryDimensions.taskBarRatio * height) + Math.round(DiscoveryDimensions.heightOfSearchBox * height)
                + Math.round(height * DiscoveryDimensions.heightOfSelectYourPs3));
        int layoutToMoveIfFirstServer = (int) Math.ceil(Math.ceil(totalHeight / 6.0F)
                + height * DiscoveryDimensions.heightOfSelectYourPs3);
        int layoutToMoveIfLaterServer = (int) Math.ceil(Math.ceil(totalHeight / 6.0F));

        for (int i = 0; i < mList.size() && i < 6; i++) {
            if (i == 0) {
                totalHeightOfDiscovery = totalHeightOfDiscovery + layoutToMoveIfFirstServer;
            } else {
                totalHeightOfDiscovery = totalHeightOfDiscovery + layoutToMoveIfLaterServer;
            }
        }
        final float totalHeightOfDiscoveryFinal = totalHeightOfDiscovery;
        // The panel first jumps up one search box in 1 ms. When that ends, the four views and
        // their caches move down by the total. The 600 ms set is handed to the callback unstarted,
        // and the callback adds its listener and starts it.
        ObjectAnimator animYErrorBox = ObjectAnimator.ofFloat(errorItemLayout, "y", errorMessageItemsLayoutY - (DiscoveryDimensions.heightOfSearchBox * height));
        errorMessageItemsLayoutY = errorMessageItemsLayoutY - (DiscoveryDimensions.heightOfSearchBox * height);
        AnimatorSet animSetErrorBox = new AnimatorSet();
        animSetErrorBox.playTogether(animYErrorBox);
        animSetErrorBox.setDuration(1);
        animSetErrorBox.start();

        animYErrorBox.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (appEnded || !isAdded() || destroyed) return;
                ObjectAnimator animY2 = ObjectAnimator.ofFloat(discoveryItemsLayout, "y", discoveryItemsLayoutY + totalHeightOfDiscoveryFinal);
                ObjectAnimator animY3 = ObjectAnimator.ofFloat(logo, "y", logoYCoord + totalHeightOfDiscoveryFinal);
                ObjectAnimator animY4 = ObjectAnimator.ofFloat(singStarImageLayoutView, "y", singstarImageCoord + totalHeightOfDiscoveryFinal);
                ObjectAnimator animY5 = ObjectAnimator.ofFloat(imageLayoutView, "y", imageLayoutViewCoord + totalHeightOfDiscoveryFinal);
                discoveryItemsLayoutY = discoveryItemsLayoutY + totalHeightOfDiscoveryFinal;
                logoYCoord = logoYCoord + totalHeightOfDiscoveryFinal;
                singstarImageCoord = singstarImageCoord + totalHeightOfDiscoveryFinal;
                imageLayoutViewCoord = imageLayoutViewCoord + totalHeightOfDiscoveryFinal;
                AnimatorSet animSetXY = new AnimatorSet();
                animSetXY.playTogether(animY2, animY3, animY4, animY5);
                animSetXY.setDuration(600);
                if (setErrorTaskCall) {
                    callback.setErrorTaskCallback(animSetXY);
                } else {
                    callback.moveAllDiscoveryItems(animSetXY);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
    }

    /**
     * Stops the discovery and the threads that process its results.
     */
    private void stopDiscovery() {
        // Queue cleanup happens only when a queue thread exists. Nulling the queues makes
        // addServer and deleteServer return and handlerMessage skip its moves. The interrupt wakes
        // the thread from take, so it sees the cleared field and exits.
        if (mDiscovery != null) {
            mDiscovery.stopDiscovery();
        }
        if (discoveryQueueThread != null) {
            serverQueue = null;
            semaphore = null;
            discoveryQueueThread.interrupt();
            discoveryQueueThread = null;
            if (noGameTimeout != null) {
                noGameTimeout.interrupt();
                noGameTimeout = null;
            }
        }
    }

    public void onConnect(View view) {
        discoveryErrorMessage.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.GONE);
        if (mDiscovery == null) {
            startDiscovery();
        }
        gridViewLayout.setBackgroundColor(getResources().getColor(R.color.white));
    }

    public RelativeLayout getImageLayoutView() {
        return imageLayoutView;
    }

    public void setImageLayoutView(RelativeLayout imageLayoutView) {
        this.imageLayoutView = imageLayoutView;
    }
}
