package com.draratro.singstar.playlist;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.draratro.singstar.AutoResizeTextView;
import com.draratro.singstar.R;
import com.draratro.singstar.mic.AssetLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Provides an Adapter to map data in the listview.
 * The data to be used in each row is stored in PlaylistItemOrdered object. The corresponding value is then mapped to it's correct row.
 * In addition, a check box is provided, the values of which are stored in a map.
 *
 */
public class PlaylistAdapter extends ArrayAdapter<PlaylistItemOrdered> {

	/** Define a tag for this class */
	private String TAG = "PlaylistAdapter";
	
	/** This variable stores array of data that is to be mapped to each row */
	private List<PlaylistItemOrdered> items;
	
	/** Stores activity calling it */
	private Activity activity;
	
	/** Used to inflate views for the rows */
	private LayoutInflater inflater;
	
	/** Stores the height of the screen */
	private int height;
	
	/** Stores the width of the screen */
	private int width;
	
	/** used to map status (checked/unchecked) with a unique identifier */
	private Map<String, ItemStatus> itemStatusList;
	
	/** Interface used to pass events to calling activity when a checkbox in the list is checked */
	private ItemChosenCallback callback;
	
	/** Image loader class used to display the song images */
	private ImageLoader imageLoader;

	/**
	 *
	 * Constructor that initialises the Adapter.
	 * items contains list of items to be mapped to each row.
	 *
	 * @param activity An activity
	 * @param resource The resource Id of the row layout
	 * @param items The items
	 * @param imageLoader The image loader used for the song images
	 * @param callback Callback informed when the checked state of the list changes
	 */
	public PlaylistAdapter(Activity activity, int resource, List<PlaylistItemOrdered> items, ImageLoader imageLoader, ItemChosenCallback callback) {
		// The context and row layout id go to ArrayAdapter, but getView inflates its own layout
		// and reads from the items list held here.
		super(activity, resource, items);
	
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// store dimension of screen without the status bar
		int statusBarHeight = 0;
		// getIdentifier returns 0 when the platform has no such dimension, so the status bar
		// height stays 0 and the full display height is used.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
		}
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		// Every row size is derived from these two values. For example, a 1080 x 1000 usable area
		// gives an 89 px image, since 1000 * 0.0892 = 89.2, truncated.
		height = size.y - statusBarHeight;
				
		this.items = items;
		this.activity = activity;
		this.imageLoader = imageLoader;
		this.callback = callback;
		
		itemStatusList = new HashMap<String, ItemStatus>();
	}
	
	/**
	 * Replaces the map rather than clearing it. Rows already on screen keep their shown checked
	 * state until getView binds them again.
	 */
	public void resetStatusList(){
		itemStatusList = new HashMap<String, ItemStatus>();
	}
	
	public void setActivity(Activity activity){
		this.activity = activity;
	}
	
	/**
	 *
	 * View will be generated for each object in the list. This is used to map values to each row.
	 *
	 * @param position The position of the data item to be inflated
	 * @param convertView The previous view to be recycled.
	 * @param parent The parent that the view will be attached to.
	 * @return View Returns new view used to map data.
	 */
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// convertView is a recycled row, so every view it holds may still carry settings from the
		// item it showed before.
		View v = convertView;
		
		// Setup views and assign listeners.
		if (v == null) {
			v = inflater.inflate(R.layout.play_list_item, null);
		}
		
		//Get the data object for this row
		final PlaylistItemOrdered item = items.get(position);

		ImageView singstarImage = (ImageView) v.findViewById(R.id.singstarImage);
				
		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) singstarImage.getLayoutParams();
		// The image is square and scaled from screen height only. With a height of 1000 it is 89 x
		// 89 px.
		imageParams.height = (int) (height * CatalogueSizeRatios.rowHeightRatio);
		imageParams.width = (int) (height * CatalogueSizeRatios.rowHeightRatio);
		
		// The image view's tag holds this row's position.
		singstarImage.setTag(position);
		
		RelativeLayout overallLayout = (RelativeLayout) v.findViewById(R.id.overallLayout);
		
		if (item.played) {
			overallLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistTextLayoutDisable));
		} else if (item.currentPlaying) {
			overallLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistTextLayoutCurrent));
		} else {
			overallLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
		}
		
		LinearLayout textLayout = (LinearLayout) v.findViewById(R.id.textLayout);
		
		RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();
		// With a width of 1080 the left margin is 38 px (38.99, truncated).
		textLayoutParams.setMargins((int) (width * CatalogueSizeRatios.paddingFromSide), 0, 0, 0);
		
		if (item.played) {
			textLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistTextLayoutDisable));
		} else if (item.currentPlaying) {
			textLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistTextLayoutCurrent));
		} else {
			textLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
		}

		RelativeLayout orderValueLayout = (RelativeLayout) v.findViewById(R.id.orderValueLayout);
		
		RelativeLayout.LayoutParams orderValueLayoutParams = (RelativeLayout.LayoutParams) orderValueLayout.getLayoutParams();
		orderValueLayoutParams.height = (int) (height * CatalogueSizeRatios.rowHeightRatio);
		// The order cell is as tall as the image but scaled by width. With 1080 x 1000 it is 141 x
		// 89 px.
		orderValueLayoutParams.width = (int) (width * PlaylistSizeRatios.orderTextSizeRatio);
		
		orderValueLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistOrderText));
		
		if (item.played) {
			orderValueLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistOrderLayoutDisable));
		} else if (item.currentPlaying) {
			orderValueLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistOrderLayoutCurrent));
		}
		
		AutoResizeTextView orderValue = (AutoResizeTextView) v.findViewById(R.id.orderValue);
		ImageView playButton = (ImageView) v.findViewById(R.id.playButton);
		
		// show the order number, or a play button for the item currently playing
		if (item.currentPlaying == false) {
			playButton.setVisibility(View.GONE);
			orderValue.setVisibility(View.VISIBLE);
			
			// One sixth of the row height above and below the number. With a height of 1000 that
			// is 14 px each.
			orderValue.setPadding(0, (int) ((height * CatalogueSizeRatios.rowHeightRatio) / 6.0F), 0, (int) ((height * CatalogueSizeRatios.rowHeightRatio) / 6.0F));
			orderValue.setTextColor(activity.getResources().getColor(R.color.playlistOrderTextColor));
			// The order shown is 1-based: position 0 displays "1".
			orderValue.setText(String.valueOf(position + 1));
		}
		else {
			
			orderValue.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams playButtonParams = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
			playButtonParams.width = (int) (width * PlaylistSizeRatios.playButtonRatio);
			// The play button is square and scaled by width only. With a width of 1080 it is 98 x
			// 98 px.
			playButtonParams.height = (int) (width * PlaylistSizeRatios.playButtonRatio);
			playButton.setImageDrawable(AssetLoader.getDrawable("play.png", activity.getAssets()));
		}
		
		imageLoader.displayImage(item.imageUrl, activity, singstarImage, v, position, item.songId);
		
		//Assign the correct text value to the Song name Textview
		RelativeLayout songNameLayout = (RelativeLayout) v.findViewById(R.id.songNameLayout);
		
		LinearLayout.LayoutParams songNameLayoutParams = (LinearLayout.LayoutParams) songNameLayout.getLayoutParams();
		// Title and artist each get a third of the row height. With a height of 1000 that is 29
		// px.
		songNameLayoutParams.height = (int) ((height * CatalogueSizeRatios.rowHeightRatio) / 3.0F);
				
		AutoResizeTextView songName = (AutoResizeTextView) v.findViewById(R.id.songName);
		
		songName.setText(item.title);
				
		//Assign the correct text value to the artist Textview
		RelativeLayout songArtistLayout = (RelativeLayout) v.findViewById(R.id.songArtistLayout);
		
		LinearLayout.LayoutParams songArtistLayoutParams = (LinearLayout.LayoutParams) songArtistLayout.getLayoutParams();
		songArtistLayoutParams.height = (int) ((height * CatalogueSizeRatios.rowHeightRatio) / 3.0F);
		
		AutoResizeTextView songArtist = (AutoResizeTextView) v.findViewById(R.id.songArtist);
		
		songArtist.setText(item.artist);
		
		CheckBox listItemChosen = (CheckBox) v.findViewById(R.id.checkBox);
		
		// hide checkbox if item was played or is currently playing
		if (item.played) {
			listItemChosen.setVisibility(View.INVISIBLE);
		}
		else if (item.currentPlaying) {
			listItemChosen.setVisibility(View.INVISIBLE);
		}
		else {
			listItemChosen.setVisibility(View.VISIBLE);
		}
				
		//Check if the itemId:itemStatus pair has been stored in the list and then set it to it's true/false value		
		if(itemStatusList.get(item.playlistId) != null && itemStatusList.get(item.playlistId).status == true){
			listItemChosen.setChecked(true);
		}else{
			listItemChosen.setChecked(false);
		}
		
		// The listener is replaced on every bind, so it always refers to the item this row
		// currently shows.
		listItemChosen.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(((CheckBox)v).isChecked()) {
					//Store the status as true
					itemStatusList.put(item.playlistId, new ItemStatus(true, String.valueOf(item.playlistId)));
				} else {
					//Store the status as false
					itemStatusList.put(item.playlistId, new ItemStatus(false, String.valueOf(item.playlistId)));
				}
				
				boolean deleteEnabled = false;
				// itemChosen(true) is called once for each checked entry. itemChosen(false) is
				// called only when no entry is checked.
				for(Map.Entry<String, ItemStatus> status : itemStatusList.entrySet()){
					if(status.getValue().status == true){
						callback.itemChosen(true);
						deleteEnabled = true;
					}
				}
				
				if(deleteEnabled == false){
					callback.itemChosen(false);
				}
				
			}
			
		});
		
		return v;
	}
	
	/**
	 * Returns the playlistIds of the checked entries in HashMap order, which is unspecified.
	 * Unchecked entries are left out. The result is empty when nothing is checked.
	 */
	public List<String> getSongsToBeDeleted(){
		
		List<String> tobeDeleted = new ArrayList<String>();
		
		for(String k : itemStatusList.keySet()){
			ItemStatus itemStatus = itemStatusList.get(k);
			if(itemStatus.status == true){
				tobeDeleted.add(itemStatus.playlistId);
			}
		}
		
		return tobeDeleted;
	}
	
	/**
	 * Checked state of one playlist entry, keyed by its playlistId.
	 */
	private class ItemStatus{
		
		public boolean status; //True or false depending on whether the checkbox is checked/unchecked
		public String playlistId; //The unique itemId for a particular itemInPlaylist
		
		/**
		 * 
		 * Constructor to initialise the class ItemStatus.
		 * 
		 *
		 * @param status true if the check box is checked for a particular item
		 * @param playlistId playlist ID of one particular item
		 */
		public ItemStatus(boolean status, String playlistId){
			this.status = status;
			this.playlistId = playlistId;
		}
		
	}
	
}
