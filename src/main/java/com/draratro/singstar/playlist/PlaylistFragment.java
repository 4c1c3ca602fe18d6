/*
 * Shows the shared playlist as a drag-sortable checklist and turns the user's taps and drags into
 * playlist service requests. onCreateView sizes the header controls from the screen dimensions and
 * builds a PlaylistService with this fragment as its callbacks. onActivityCreated then wires the
 * adapter over itemsOrdered, the single list that the adapter, the refresh code and the drag
 * handler all edit in place. Playlist responses go through orderPlaylistItems, which picks the
 * header text, error banner and add-button state before setPlaylistItems rewrites the rows.
 * Background threads hide banners after fixed delays, and the activityDestroyed and paused flags
 * decide whether a late callback acts, is deferred to onResume or does nothing.
 */
package com.draratro.singstar.playlist;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mobeta.android.dslv.DragSortListView;
import com.ralverio.companionutil.DiscoveryDimensions;
import com.draratro.singstar.ApplicationController;
import com.draratro.singstar.AutoResizeTextView;
import com.draratro.singstar.CatalogueServiceCreator;
import com.draratro.singstar.Logger;
import com.draratro.singstar.MainActivityControllerActivity;
import com.draratro.singstar.R;
import com.draratro.singstar.SoundEffects;
import com.draratro.singstar.UnbindViews;
import com.draratro.singstar.mic.AssetLoader;
import com.draratro.singstar.network.ErrorCallback;
import com.draratro.singstar.playlist.db.PlaylistDBHelper;
import com.draratro.singstar.playlist.http.HttpClient;
import com.draratro.singstar.playlist.http.HttpOperationCode;
import com.draratro.singstar.wga.GameConnectionState;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives playlist, error, selection and now-playing callbacks and keeps the list view and header
 * buttons in step with them. Several callbacks return without effect once activityDestroyed is
 * set. onDestroy and several callbacks are synchronized on the fragment, so those callbacks cannot
 * run partway through teardown.
 */
public class PlaylistFragment extends ListFragment implements PlaylistCallbacks, PlaylistRefreshCallback,
                                                              ItemChosenCallback, CallSuccessCallback, ErrorCallback, 
                                                              ItemSetCallback, CurrentPlayingSongCallback, RemoveFromListCallback
{
      private final static String TAG = "PlaylistFragment";
      /**
       * Set through either setActivity overload, or taken from the application in onCreateView
       * when no setter ran first; every error banner and screen transition goes through it.
       */
      private MainActivityControllerActivity activity;
      private ApplicationController session;
      private Toast toast;
      
      private CatalogueServiceCreator catalogueServiceCreator;
      private CatalogueService catalogueService;
      private EasyTracker easyTracker;
      
      private int port = 10422;
      private PlaylistService playlistService;
      private DragDropListener dragDropListener;
      private DragSortListView listView;
      private View fragmentView;
      
      private PlaylistAdapterReorder adapter;
      private List<PlaylistItemOrdered> itemsOrdered;
      
      private AutoResizeTextView playlistText;
      private AutoResizeTextView numberOfSongs;
      private AutoResizeTextView removeButtonText;
      
      private ImageView addSongButton;
      private RelativeLayout playlistTitleLayout;
      private RelativeLayout removeButton;
      private LinearLayout rootView;
      
      private ImageLoader imageLoader;
      private String ipAddress;
      /**
       * True when the next back press only shows a warning; the first press sets it false and
       * ExitScreenTimeout sets it back 1200 ms later, so a second press inside that window leaves.
       */
      private boolean showExitMessage = true;
      private boolean activityEnded = false;
      /**
       * Set when the catalogue screen is opened, so onStop keeps network receive running and
       * onResume treats the return as coming back from the catalogue.
       */
      private boolean addSongCalled = false;
      /**
       * True between onStop and onResume; while it is set, errorOccured only records the error
       * instead of tearing down the connection.
       */
      private boolean paused = false;
      
      /**
       * An error that arrived while paused, replayed by onResume.
       */
      private boolean errorOccured = false;
      /**
       * Version string from the latest non-null playlist response, sent with delete requests.
       */
      private String versionId;
      
      /**
       * Set only for a response of exactly 100 items; RemoveMessage reads it after its delay.
       */
      private boolean playlistFull = false;
      /**
       * Keeps the full banner from showing again for consecutive full responses; opening the
       * catalogue clears it so the banner can show on a later full response.
       */
      private boolean playlistCurrentlyFull = false;
      /**
       * Numeric form of the version, parsed in setPlaylistItems and sent with reorder requests.
       */
      private int latestVersion;
      /**
       * Lets onStart send the screen-view hit once per fragment instance, while activityStart
       * still runs on every start.
       */
      private boolean startup = true;
      
      /**
       * Set first in onDestroy; the callbacks that check it then return without touching the
       * released views and services.
       */
      private boolean activityDestroyed = false;
      /**
       * Pending banner-hiding thread, kept so onDestroy can interrupt it; the thread clears this
       * field itself when it ends.
       */
      private ErrorTimeout errorTimeout;
      
      private int width;
      private int height;
      /**
       * True until the first orderPlaylistItems call; only a failure on that first response
       * re-disables the add button.
       */
      private boolean justStarted = true;
      
      @Override
      public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
      {
            super.onCreate(savedInstanceState);
            
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            fragmentView = inflater.inflate(R.layout.checkable_main, container, false);
            session = (ApplicationController) getActivity().getApplication();
            // A controller supplied through setActivity before the view is created takes
            // precedence over the application's.
            if(activity == null)
            {
                  activity = session.getActivityController();
            }
            PlaylistDBHelper playlistDBHelper = new PlaylistDBHelper(getActivity().getApplicationContext(), 1);
            
            // Every size below is derived from these two screen dimensions, and each int cast
            // truncates the result to whole pixels.
            this.width = session.getWidth();
            this.height = session.getHeight();
            
            catalogueServiceCreator = session.getCatalogueServiceCreator();
            catalogueService = catalogueServiceCreator.getCatalogueService();
            
            rootView = (LinearLayout) fragmentView.findViewById(R.id.rootView); 
            
            RelativeLayout titleBar = (RelativeLayout) fragmentView
                        .findViewById(R.id.titleBar);
            LinearLayout.LayoutParams titleBarParams = (LinearLayout.LayoutParams)titleBar.getLayoutParams();
            // The title bar is one and a half times the base title-bar share of the screen height.
            titleBarParams.height = (int) (this.height * CatalogueSizeRatios.titlebarRatio *1.5);
            
            removeButton = (RelativeLayout) fragmentView
                        .findViewById(R.id.removeButton);
            RelativeLayout.LayoutParams removeButtonParams = (RelativeLayout.LayoutParams)removeButton.getLayoutParams();
            // The remove button is 17.22% of the screen width: on a 1280-pixel-wide screen, 1280 *
            // 0.1722 = 220.4, truncated to 220.
            removeButtonParams.width = (int) (this.width * 0.1722F);
            // Its height is the title-bar share of the screen height divided by 1.5, so shorter
            // than the title bar that holds it.
            removeButtonParams.height = (int) (this.height * CatalogueSizeRatios.titlebarRatio / 1.5);
            removeButtonText = (AutoResizeTextView) fragmentView
                        .findViewById(R.id.removeButtonText);

            // Created before the adapter exists; onActivityCreated hands this same instance to the
            // adapter, and later refreshes fill it in place instead of replacing it.
            itemsOrdered = new ArrayList<PlaylistItemOrdered>();
            
            addSongButton = (ImageView) fragmentView
                        .findViewById(R.id.addSongs);
            playlistTitleLayout = (RelativeLayout) fragmentView.findViewById(R.id.playlistTitleLayout);
            
            Drawable addSong = AssetLoader.getDrawable("add-playlist.png", getActivity().getAssets());
            
            RelativeLayout.LayoutParams addSongButtonParams = (RelativeLayout.LayoutParams)addSongButton.getLayoutParams();
            // Square icon: both sides are the title-bar share of the screen height.
            addSongButtonParams.height = (int) (CatalogueSizeRatios.titlebarRatio * height);
            addSongButtonParams.width = (int) (CatalogueSizeRatios.titlebarRatio * height);
            // This white filter is replaced by gray when the button is disabled at the end of this
            // method; orderPlaylistItems restores white whenever it enables the button.
            addSongButton.setColorFilter(Color.WHITE);
            
            addSongButton.setImageDrawable(addSong);
            
            RelativeLayout playlistNumberOfSongsLayout = (RelativeLayout) fragmentView
                        .findViewById(R.id.playlistNumberOfSongsLayout);
            LinearLayout.LayoutParams numberOfSongsLayoutParams = (LinearLayout.LayoutParams)playlistNumberOfSongsLayout.getLayoutParams();
            numberOfSongsLayoutParams.height = (int) (PlaylistSizeRatios.numberOfSongsRatio * height);
            
            playlistNumberOfSongsLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.playlistNumOfSongs));
            numberOfSongs = (AutoResizeTextView) fragmentView
                        .findViewById(R.id.playlistNumberOfSongs);
            // A sixth of the strip height above and below the label leaves two thirds for the
            // auto-resizing text; with a 120-pixel strip that is 20 pixels on each side.
            numberOfSongs.setPadding(0, (int)(PlaylistSizeRatios.numberOfSongsRatio * height /6), 0, (int)(PlaylistSizeRatios.numberOfSongsRatio * height/6));
            
            playlistText = (AutoResizeTextView) fragmentView
                        .findViewById(R.id.playlistTitle);
            
            // The title area spans half the screen width; its height is the task-bar share of the
            // screen height divided by 1.5.
            playlistTitleLayout.getLayoutParams().width = this.width/2;
            playlistTitleLayout.getLayoutParams().height = (int) (DiscoveryDimensions.taskBarRatio * height / 1.5);
            
            // Clears the controller's in-transition flag now that this screen's view exists.
            if(activity != null)
            {
                  activity.setActivityInTransition(false);
                  
            }
             
            addSongButton.setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View v)
                  {
                        if(getActivity() != null)
                        {
                              SoundEffects.select.playSound(getActivity());
                              
                              Intent i = new Intent(getActivity().getApplicationContext(), CatalogueActivity.class);
                              
                              // The catalogue activity receives the address given to setIp; the
                              // extra is null if setIp was never called.
                              i.putExtra("IPADDRESS", ipAddress);
                              getActivity().startActivity(i);
                              // Tells the coming onStop and onResume that this pause is a trip to
                              // the catalogue, not the app leaving.
                              addSongCalled = true;
                              playlistCurrentlyFull = false;
                        }
                  } 
            });
            
            // Starts with the remove button disabled and its text dimmed, since no rows are
            // checked yet.
            itemChosen(false);
            setRemoveButtonListener();
            
            // Registers for connection errors and now-playing updates; onDestroy clears both
            // registrations.
            session.setErrorCallback(this);
            session.setCurrentPlayingSongCallback(this);
            
            // The fragment is passed as three of the service's callbacks; playListRefresh, the
            // remove button and the drag handler send their requests through this service.
            playlistService = new PlaylistService(new HttpClient(), catalogueService, this, this, this);
            
            // Adding stays disabled until a playlist response arrives and orderPlaylistItems
            // decides whether adding is allowed.
            addSongButton.setColorFilter(Color.GRAY);
            addSongButton.setEnabled(false);
            
      
          return fragmentView;
      }
      
      @Override
      public void onStart()
      {
            super.onStart();
            if(getActivity() != null)
            {
                  // activityStart runs on every start so it pairs with the activityStop call in
                  // onStop.
                  easyTracker = EasyTracker.getInstance(getActivity());
                  easyTracker.activityStart(getActivity());
                  
                  // The startup flag limits the screen-view hit to the first start of this
                  // fragment instance.
                  if(startup)
                  {
                        startup = false;
                        // Sets the tracker's screen field, then sends one app-view hit with it.
                        easyTracker.set("&cd", "Playlist");
                        easyTracker.send(MapBuilder.createAppView().build());
                  }
            }
      }
      
      @Override
      public void onStop()
      {
            super.onStop();
           
            // Network receive keeps running while the catalogue activity is in front; any other
            // stop pauses it until onResume.
            if(!addSongCalled)
                  session.pauseNetworkReceive(true);
            // From here until onResume, errors are only recorded, not acted on.
            paused = true;
            
            EasyTracker.getInstance(getActivity()).activityStop(getActivity());
      }
      
      /**
       * This overload casts, so the argument must be a MainActivityControllerActivity or a
       * ClassCastException is thrown.
       */
      public void setActivity(Activity activity)
      {
            this.activity = (MainActivityControllerActivity)activity;
      }

      @Override
      public void onActivityCreated(Bundle savedInstanceState)
      {
            super.onActivityCreated(savedInstanceState);
            // The list view exists only after onCreateView returns, so the adapter and drop
            // listener are wired here; the layout's list must be a DragSortListView for the cast.
            this.listView = (DragSortListView)getListView();
            
            imageLoader =   session.getImageLoader();
            imageLoader.setActivity(getActivity());
            adapter = new PlaylistAdapterReorder(getActivity(), getActivity().getApplicationContext(), R.layout.play_list_item_reorder, itemsOrdered, imageLoader, this, this);
            // The adapter receives valid-image notifications from the shared loader; onDestroy
            // clears this link.
            imageLoader.setValidImageCallback(adapter);
             
            this.listView.setAdapter(adapter);
            dragDropListener = new DragDropListener();
            DragSortListView listView = (DragSortListView) getListView();
            // Drops are routed to DragDropListener, which reorders the rows locally and sends the
            // move to the server.
            listView.setDropListener(dragDropListener);
      }
      
      public void setActivity(MainActivityControllerActivity activity)
      {
            this.activity = activity;
      }
      
      public void setIp(String ip)
      {
            this.ipAddress = ip;
      }
      
      /**
       * Consumes every key by returning true but acts only on Back: a first press shows a warning,
       * and a second press within 1.2 seconds goes to the main menu.
       */
      public boolean onKeyDown(int keyCode, KeyEvent event)
      {
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                  endAppMessage();
            }
            return true;
      }
      
      @Override
      public void onDetach() 
      {
            super.onDetach();
            // Clears cover tags and checkbox listeners on the rows that are on screen; rows
            // outside the visible range have no child view to clear.
            for(int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++)
            {
                  View view = listView.getChildAt(i - listView.getFirstVisiblePosition());
                  if(view != null)
                  {
                        CheckBox checkBox = (CheckBox) view
                                    .findViewById(R.id.checkBox);
                        ImageView cover = (ImageView) view
                                    .findViewById(R.id.singstarImage);
        
                        cover.setTag(null);
                        checkBox.setOnClickListener(null);
                  }
            }
            // The adapter is shut down before its items are removed below.
            adapter.destroy();
            
            if(itemsOrdered != null)
            {
                  // The adapter removes from this same list, so it is walked from the end.
                  for(int i = itemsOrdered.size() - 1; i >= 0; i--)
                  {
                        PlaylistItemOrdered item = itemsOrdered.get(i);
                        adapter.remove(item);
                  }
                  // Nulled after emptying so a second pass finds nothing; the two notify calls
                  // tell the list its data is gone.
                  itemsOrdered = null;
                  adapter.notifyDataSetChanged();
                  adapter.notifyDataSetInvalidated();
            }
      }
      
      @Override
      public synchronized void onDestroy()
      {
            super.onDestroy();
           
            // Set first, so callbacks waiting on this lock or arriving later see it and return
            // without acting.
            activityDestroyed = true;
            // Releases drawables from the whole view tree under the root layout.
            UnbindViews.unbindDrawables(rootView);
            listView.setDropListener(null);
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
            // Clearing the session's callbacks keeps it from calling into this torn-down fragment.
            session.setErrorCallback(null);
            session.setCurrentPlayingSongCallback(null);
            playlistService.destroy();
            playlistService = null;
            imageLoader.stop();
            imageLoader.setValidImageCallback(null);
            
            // Read once into a local, since the timeout thread may set the field to null between
            // the check and the interrupt.
            ErrorTimeout timeout = errorTimeout;
            if(timeout != null)
            {
                  timeout.interrupt();
            }
            // The catalogue service is handed back to its creator and the catalogue reset before
            // both references are dropped.
            catalogueServiceCreator.removeCatalogueService(catalogueService);
            catalogueServiceCreator.resetCatalogue();
            catalogueServiceCreator = null;
            catalogueService = null;
            dragDropListener = null;
            if(addSongButton != null)
            {
                  addSongButton.setOnClickListener(null);
            }
            if(removeButton != null)
            {
                  removeButton.setOnClickListener(null);
            }
      }

      @Override
      public void onResume()
      {  
            super.onResume();
            if(session != null)
            {
                  // errorOccured clears the session's error callback and endAppMessage clears both
                  // hooks, so they are set again on each resume; the refresh callback goes to the
                  // playlist service, not to this fragment.
                  session.setErrorCallback(this);
                  session.setPlaylistRefreshCallback(playlistService);
                  session.pauseNetworkReceive(false);
            }
            // Cleared before the checks below so a replayed errorOccured takes the active path
            // instead of only recording the error again.
            paused = false;
            // Returning from the catalogue: if the catalogue activity reported an error, the
            // banner is removed immediately and the controller switches to the discovery screen.
            if(addSongCalled)
            {
                  if(session != null && session.getCatalogueActivityError())
                  {
                        if(activity != null)
                        {
                              activity.hideErrorMessage(null, null, TransitionSpeed.immediateTransition, false);
                              activity.switchToDiscovery(false, -1, false, false, false, false);
                        }
                  }
                  addSongCalled = false;
            }
            else
            {
                  // Otherwise an error recorded while stopped, or one the session still holds, is
                  // handled now as if it had just arrived.
                  if(errorOccured || session.getErrorOccured())
                  {
                        errorOccured("Error sending data.", null, null);
                  }
                  else
                  {
                        addSongCalled = false;
                        errorOccured = false;
                  }
            }
      }
      
      @Override
      public void onPause()
      {
            super.onPause();
            
      }
      
      /**
       * Ignored once destroyed. While paused it only sets errorOccured for onResume to replay;
       * otherwise it logs two session events, detaches this fragment's refresh, end-screen and
       * error hooks, and stops the network audio service.
       */
      @Override
      public synchronized void errorOccured(String errorMessage,
                  GameConnectionState.GameErrorCode errorCode,
                  GameConnectionState.UnderlyingErrorType errorType)
      {
            if(!activityDestroyed)
            {
                  if(!paused)
                  {
                        easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectionLost", null, null).build());
                        easyTracker.send(MapBuilder.createEvent("SessionEvent", "ConnectionClosed", null, null).build());
      
                        session.setPlaylistRefreshCallback(null);
                        activity.setEndScreenOverlay(null);
                        session.setErrorCallback(null);
                        
                        session.stopNetworkAudioService(true, false, false);
                        
                  }
                  else
                  {
                        errorOccured = true;
                  }
            }
      }
      
      /**
       * Two-stage back handling: the first call shows a centred short toast and starts the 1.2
       * second re-arm timer; a call while the flag is still false cancels that toast, unregisters
       * the hooks and starts the transition to the main menu.
       */
      public void endAppMessage()
      {
            if(showExitMessage == true)
            {
                  showExitMessage = false;
    
                  LayoutInflater inflater = getActivity().getLayoutInflater();
                  View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
    
                  Drawable draw = getResources().getDrawable(R.drawable.background_toast);
                  // Alpha 120 of 255 makes the toast background about 47% opaque.
                  draw.setAlpha(120);
                  layout.setBackgroundDrawable(draw);
                  
                  TextView text = (TextView) layout.findViewById(R.id.text);
                  text.setText(R.string.ID_BACK_OUT_MESSAGE);
    
                  toast = new Toast(getActivity().getApplicationContext());
                  toast.setGravity(Gravity.CENTER, 0, 0);
                  toast.setDuration(Toast.LENGTH_SHORT);
                  toast.setView(layout);
                  toast.show();
                  
                  new ExitScreenTimeout().start();
            }
            else
            {
                  if(toast != null)
                  {
                        toast.cancel();
                  }
                 
                  
                  session.setPlaylistRefreshCallback(null);
                  session.setErrorCallback(null);
                  
                  activity.setTransitionAnimation(R.color.singstarLogoRed, false, ApplicationController.Screen.MAINMENU, null, true);
            }
      }
      
      /**
       * Takes a fetched playlist, or null when fetching failed, with error choosing which failure
       * banner shows. A null response keeps the previous versionId for later deletes, and the add
       * button is made visible again whatever the outcome.
       */
      @Override
      public void setPlayListCallback(PlaylistResponse playlistResponse, boolean error)
      {
            if(activityDestroyed)
            {
                  
            }
            else
            {
                  orderPlaylistItems(playlistResponse, error);
                  
                  if(playlistResponse != null)
                  {
                        versionId = playlistResponse.getVersionId();
                  }	
                  addSongButton.setVisibility(View.VISIBLE);
            }      
      }
      
      /**
       * Rewrites itemsOrdered in place from the response, keeping the list instance the adapter
       * holds; each item's position in the response becomes its orderInList.
       */
      @Override
      public synchronized void setPlaylistItems(Object response)
      {
            if(activityDestroyed)
            {
                  
            }
            else
            {
                  PlaylistItemOrdered itemOrdered;
                  Integer currentPlayingPosition = null;
                  int counter = 0;
                  boolean firstItemDisabled = false;
                  PlaylistResponse playlistResponse = (PlaylistResponse)response;
                  
                  for(PlaylistItem item : playlistResponse.getPlaylistItems())
                  {
                        itemOrdered = new PlaylistItemOrdered();
                        itemOrdered.artist = item.getArtist();
                        itemOrdered.songId = item.getSongId();
                        itemOrdered.imageUrl = item.getImageUrl();
                        itemOrdered.orderInList = counter;
                        itemOrdered.title = item.getTitle();				
                        // The entry id fills both playlistId and entryId; delete selection
                        // compares against playlistId and reordering parses entryId.
                        itemOrdered.playlistId = item.getEntryId();
                        itemOrdered.entryId = item.getEntryId();
                        
                        // Not-yet-played states clear played; the playing song gets currentPlaying
                        // and its played field is not set here; every other state counts as
                        // played.
                        if(item.getPlayedState() == PlaylistItem.PlayedState.nextup || item.getPlayedState() == PlaylistItem.PlayedState.none || item.getPlayedState() == PlaylistItem.PlayedState.queued)
                        {
                              itemOrdered.played = false;
                              if(!firstItemDisabled)
                              {
                                    firstItemDisabled = true;
                              }
                        }
                        else if(item.getPlayedState() == PlaylistItem.PlayedState.currentPlaying)
                        {
                              itemOrdered.currentPlaying = true;
                              currentPlayingPosition = counter;	
                        }
                        else
                        {
                              itemOrdered.played = true;
                        }
                        
                        // Existing slots are overwritten and new ones appended, so a list of 5
                        // refreshed with 7 items sets indices 0 to 4 and adds 5 and 6.
                        if(itemsOrdered.size() > counter)
                        {
                              itemsOrdered.set(counter, itemOrdered);
                        }
                        else
                        {
                              itemsOrdered.add(itemOrdered);
                        }
                        counter++;			
                  }
                  
                  // Rows past the reported total are dropped: a list of 5 with a total of 3
                  // collects the items at 3 and 4 and then removes them, so removal never shifts
                  // the indices still being read.
                  if(itemsOrdered.size() > playlistResponse.getTotalPlaylistItems())
                  {
                        List<PlaylistItemOrdered> itemsToRemove = new ArrayList<PlaylistItemOrdered>();
                        for(int i = playlistResponse.getTotalPlaylistItems(); i < itemsOrdered.size(); i++)
                        {
                              itemsToRemove.add(itemsOrdered.get(i));
                        }
                        for(PlaylistItemOrdered item2 : itemsToRemove)
                        {
                              itemsOrdered.remove(item2);
                        }
                        itemsToRemove = null;
                  }
                  
                  // The adapter is told once, after the list has its final size.
                  adapter.notifyDataSetChanged();
                  
                  if(currentPlayingPosition != null)
                  {
                        int lastVisible = listView.getLastVisiblePosition();
                        Logger.Error(TAG, "Last visible item: " + lastVisible);
      
                        // Scrolls only when the playing row is at or below the last visible row:
                        // with rows 0 to 6 on screen and row 9 playing, 6 <= 9 so the list jumps
                        // to 9; with row 3 playing nothing moves. A negative lastVisible skips the
                        // jump.
                        if(lastVisible <= currentPlayingPosition && lastVisible >= 0)
                        {
                              listView.setSelection(currentPlayingPosition);
                        }
                  }
                  
                  
                  // The version string must be a decimal integer or parseInt throws
                  // NumberFormatException; drag reorders send this number.
                  latestVersion = Integer.parseInt(playlistResponse.getVersionId());
                  
                  // A refresh can make a checked row the playing one, so the selection is checked
                  // again here.
                  checkIfCurrentPlayingIsSelectedForDelete(itemsOrdered);
            }
      }
     
      /**
       * Clears the selection when the only checked entry is the playing song: every box is
       * unchecked and the remove button disabled. If any other entry is also checked, the
       * selection is left as it is.
       */
      private void checkIfCurrentPlayingIsSelectedForDelete(List<PlaylistItemOrdered> itemsOrdered)
      {
            boolean itemPlayingSelected = false;
            boolean anyOtherItemSelected = false;
            
            List<String> itemsToBeDeleted = adapter.getSongsToBeDeleted();
            
            for(PlaylistItemOrdered item : itemsOrdered)
            {
                  for(String itemToBeDeleted : itemsToBeDeleted)
                  {
                        if(item.currentPlaying)
                        {
                              if(itemToBeDeleted.equals(item.playlistId))
                              {
                                    itemPlayingSelected = true;
                              }
                                    
                        }
                        else
                        {
                              if(itemToBeDeleted.equals(item.playlistId))
                              {
                                    anyOtherItemSelected = true;
                                    // The break leaves only the inner loop; one match on any
                                    // non-playing row is enough to keep the selection.
                                    break;
                              }
                        }
                  }
            }
            
            if(itemPlayingSelected && !anyOtherItemSelected)
            {
                  adapter.uncheckAllCheckBoxes();
                  itemChosen(false);
            }
      }

     
      public void orderPlaylistItems(PlaylistResponse playlistResponse, boolean error)
      {
            if(playlistResponse != null)
            {
                  // One and zero have their own strings; other counts replace every literal {1} in
                  // the plural string, escaped because braces are regex syntax, so 7 items put 7
                  // where {1} was.
                  if(playlistResponse.getTotalPlaylistItems() == 1)
                  {
                        numberOfSongs.setText(getResources().getString(R.string.ID_ONE_SONG_HEADER));
                  }
                  else if(playlistResponse.getTotalPlaylistItems() == 0)
                  {
                        numberOfSongs.setText(getResources().getString(R.string.ID_NO_SONGS));
                  }
                  else
                  {
                        String numberOfSong = getResources().getString(R.string.ID_SONGS_HEADER);
                        numberOfSong = numberOfSong.replaceAll("\\{1\\}", String.valueOf(playlistResponse.getTotalPlaylistItems()));
                        numberOfSongs.setText(numberOfSong);
                  }
            }
            
            // Without a controller no banner shows and setPlaylistItems is not called, so the rows
            // stay as they were.
            if(activity != null)
            {
                  // A null response means the fetch failed; either message starts a 4 second
                  // timeout that hides the banner without asking for the playlist again.
                  if(playlistResponse == null)
                  {
                        if(error)
                        {
                              activity.showErrorMessage(PlaylistErrorCodes.failedToGetCatalogue, null, null);
                              adapter.uncheckAllCheckBoxes();
                              // Only a failure on the first response re-disables adding, which is
                              // still disabled from onCreateView; later failures keep the button's
                              // current state.
                              if(justStarted)
                              {
                                    addSongButton.setColorFilter(Color.GRAY);
                                    addSongButton.setEnabled(false);
                              }
                        }
                        else
                        {
                              activity.showErrorMessage(PlaylistErrorCodes.errorRetrieving, null, null);
                              adapter.uncheckAllCheckBoxes();
                        }
                        this.errorTimeout = new ErrorTimeout(false);
                        this.errorTimeout.start();
                        
                        playlistFull = false;
                        playlistCurrentlyFull = false;
                              
                  }
                  else if(playlistResponse.getTotalPlaylistItems() == 0)
                  {
                        // An empty playlist still goes through setPlaylistItems so the total of 0
                        // removes the old rows; adding is allowed.
                        activity.showErrorMessage(PlaylistErrorCodes.playlistEmpty, null, null);
                        setPlaylistItems(playlistResponse);
                        
                        playlistFull = false;
                        playlistCurrentlyFull = false;
                        addSongButton.setColorFilter(Color.WHITE);
                        addSongButton.setEnabled(true);
          
                  }
                  else if(playlistResponse.getTotalPlaylistItems() == 100)
                  {
                        // Exactly 100 items counts as full: the banner shows only if the previous
                        // response was not already full, RemoveMessage hides it after 4 seconds,
                        // and adding is blocked.
                        if(!playlistCurrentlyFull)
                              activity.showErrorMessage(PlaylistErrorCodes.playlistFull, null, null);
                        
                        RemoveMessage removeMessage = new RemoveMessage();
                        removeMessage.start();
                        
                        setPlaylistItems(playlistResponse);
                        addSongButton.setColorFilter(Color.GRAY);
                        addSongButton.setEnabled(false);
                        
                        playlistFull = true;
                        playlistCurrentlyFull = true;        
                  }
                  else
                  {
                        // Any other count, including one over 100, hides the banner, passing the
                        // response and this fragment to the controller, and enables adding before
                        // the rows are rewritten.
                        activity.hideErrorMessage(playlistResponse, this, TransitionSpeed.slowTransition, false);				
                        
                        playlistFull = false;
                        playlistCurrentlyFull = false;
                        addSongButton.setColorFilter(Color.WHITE);
                        addSongButton.setEnabled(true);
                        setPlaylistItems(playlistResponse);
                  }
            }
            
           
            
            // After the first call, later failures no longer re-disable the add button.
            if(justStarted)
                  justStarted = false;
      }
      
      /**
       * The catalogue has no songs: shows the banner, hides the add button until the next
       * setPlayListCallback and clears all checks; without a controller it does nothing.
       */
      @Override
      public synchronized void catalogueEmptyCallback()
      {
            if(activity != null)
            {
                  activity.showErrorMessage(PlaylistErrorCodes.catalogueEmpty, null, null);
                  addSongButton.setVisibility(View.INVISIBLE);
                  adapter.uncheckAllCheckBoxes();
            }
      }

      @Override
      public void addPlaylistCallback(boolean success)
      {
      }

      @Override
      public void removePlaylistCallback(boolean success)
      {
      }
      
      /**
       * The service is null after onDestroy, and then nothing is requested; the result is true
       * either way.
       */
      @Override
      public boolean playListRefresh()
      {
            if(playlistService != null)
            {
                  playlistService.getPlaylist();
            }
            return true;
      }
      
      /**
       * Enables remove with white text when chosen, else disables it with the title-bar colour.
       * runOnUiThread runs at once on the UI thread and posts from any other; without an attached
       * activity the call does nothing.
       */
      @Override
      public synchronized void itemChosen(final boolean chosen)
      {
            if(getActivity() != null)
            {
                  getActivity().runOnUiThread(new Runnable()
                  {
                        @Override
                        public void run()
                        {
                              if(chosen == true)
                              {
                                    removeButton.setEnabled(true);
                                    removeButtonText.setTextColor(getResources().getColor(R.color.white));
                              }
                              else
                              {
                                    removeButton.setEnabled(false);
                                    removeButtonText.setTextColor(getResources().getColor(R.color.catalogueTitlebarColor));
                              }
                        }
                  });
            }
      }
      
      /**
       * Sends the adapter's checked entry ids with the versionId of the latest response. The
       * button is disabled before sending and stays so until itemChosen(true) is called;
       * callSuccessCallback clears the selection whatever the outcome.
       */
      private void setRemoveButtonListener()
      {
            removeButton.setOnClickListener(new View.OnClickListener()
            {
                  @Override
                  public void onClick(View v)
                  {
                        if(getActivity() != null)
                        {
                              SoundEffects.select.playSound(getActivity());
                              itemChosen(false);
                              playlistService.removeSongsFromPlaylist(adapter.getSongsToBeDeleted(), versionId);
                              easyTracker.send(MapBuilder.createEvent("UserAction", "DeleteFromPlaylist", null, null).build());
                        }
                        
                  }
            });
      }
      
      /**
       * A failed delete or reorder shows its own banner; any failure, whatever the code, starts a
       * 4 second timeout that hides the banner and then refreshes the playlist. Success or
       * failure, selection and status list are reset.
       */
      @Override
      public synchronized void callSuccessCallback(boolean success, int code)
      {
            if(!activityDestroyed)
            {
                  if(!success)
                  {
                        if(HttpOperationCode.deletePlaylist == code)
                        {
                              activity.showErrorMessage(PlaylistErrorCodes.unsuccessful_delete, null, null); 
                        }
                        else if(HttpOperationCode.reorderPlaylist == code)
                        {
                              activity.showErrorMessage(PlaylistErrorCodes.unsuccessful_reorder, null, null);
                        }
                        
                        errorTimeout = new ErrorTimeout(true);
                        errorTimeout.start();
                        
                        adapter.uncheckAllCheckBoxes();
                  }
                  itemChosen(false);
                  adapter.resetStatusList();
                  adapter.uncheckAllCheckBoxes();
            }
      }

      /**
       * Accepts a drop only onto a row that is neither played nor playing; any other drop leaves
       * the rows as they are.
       */
      private class DragDropListener implements DragSortListView.DropListener
      {
            @Override
            public void drop(int from, int to)
            {
                  if(from != to)
                  {
                        PlaylistItemOrdered itemTo = adapter.getItem(to);
                        if(!itemTo.played && !itemTo.currentPlaying)
                        {
                              if(getActivity() != null)
                              {
                                    SoundEffects.menu_quick_Action.playSound(getActivity());
                              
            
                                    // The item moves locally first so the new order shows at once,
                                    // and moveCheckState carries its check mark along.
                                    PlaylistItemOrdered item = adapter
                                                .getItem(from);
            
                                    adapter.remove(item);
                                    adapter.insert(item, to);
                                    listView.moveCheckState(from, to);
                                    
                                    // The server gets the latest version number, the dragged entry
                                    // id as an integer, and the signed offset: from 2 to 5 sends
                                    // 3, from 5 to 2 sends -3. entryId must parse as an integer.
                                    playlistService.reorderPlaylist(latestVersion, Integer.parseInt(item.entryId), to - from);
                                    easyTracker.send(MapBuilder.createEvent("UserAction", "ReorderPlaylist", null, null).build());
                              }
                        }
                               
                  }
            }
      }
      
      /**
       * Waits 4 seconds, hides the banner and, with retry set, asks for a fresh playlist; an
       * interrupt from onDestroy ends it before the banner is hidden or anything refreshed.
       */
      private class ErrorTimeout extends Thread
      {
            private boolean retry = false;
            
            ErrorTimeout(boolean retry)
            {
                  this.retry = retry;
            }
            
            public void run()
            {
                  try
                  {
                        Thread.sleep(4000);
                        if(activity != null)
                        {
                              activity.hideErrorMessage(null, null, TransitionSpeed.slowTransition, false);
                        }
                        
                        if(this.retry)
                        {
                              playListRefresh();
                        }
                        // The field is cleared once the timeout has run, so onDestroy does not
                        // interrupt a finished thread. A newer timeout in the field is left alone.
                        if(errorTimeout == this)
                              errorTimeout = null;
                  }
                  catch(InterruptedException e)
                  {
                        if(errorTimeout == this)
                              errorTimeout = null;
                  }
            }
      }
      
      /**
       * Re-arms the exit warning 1200 ms after it was shown; if interrupted, the flag stays false
       * and the next Back press leaves.
       */
      public class ExitScreenTimeout extends Thread
      {
            public void run()
            {
                  try
                  {
                        Thread.sleep(1200);
                        showExitMessage = true;
                        
                  }
                  catch(InterruptedException e)
                  {
                        e.printStackTrace();
                        
                  }
            }
      }
      
      /**
       * Hides the full banner after 4 seconds only if the playlist is still full then; if a later
       * response cleared playlistFull, the banner that response chose is left alone.
       */
      private class RemoveMessage extends Thread
      {
            public void run()
            {
                  try
                  {
                        Thread.sleep(4000);
                        if(playlistFull)
                        {
                              if(activity != null)
                              {
                                    activity.hideErrorMessage(null, null, TransitionSpeed.slowTransition, false);
                              }
                        }
                  }
                  catch(InterruptedException e)
                  {
                        e.printStackTrace();
                        
                  }
            }
      }

      /**
       * Now-playing notifications change nothing here; the playing row is marked from playlist
       * responses instead.
       */
      @Override
      public void setCurrentPlayingSong(int entryId)
      {

      }

      @Override
      public void setSongHasStopped(int entryId)
      {
            
      }

      /**
       * Unchecks the visible row whose tag equals entryId; every visible row's tag must be a
       * non-null String. Rows scrolled off screen are not touched here.
       */
      @Override
      public void removeFromList(String entryId)
      {
            for(int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++)
            {
                  // child views are indexed from the first visible row, not from the adapter position
                  View view = listView.getChildAt(i - listView.getFirstVisiblePosition());
                  String id = (String)view.getTag();
                 
                  if(id.equals(entryId))
                  {
                        CheckBox checkBox = (CheckBox) view
                                    .findViewById(R.id.checkBox);
                        checkBox.setChecked(false);
                  }
            }
      }
}
