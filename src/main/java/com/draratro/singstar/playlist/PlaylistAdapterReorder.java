package com.draratro.singstar.playlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.singstar.AutoResizeTextView;
import com.draratro.singstar.R;
import com.draratro.singstar.mic.AssetLoader;

import java.io.UnsupportedEncodingException;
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
public class PlaylistAdapterReorder extends ArrayAdapter<PlaylistItemOrdered> implements ValidImageCallback {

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
	
	/** Typeface object used to set the font for textviews*/
	private Typeface graphik_medium;
	
	/** Interface that will take items and remove it from the list **/
	private RemoveFromListCallback removeFromList;
	
	/**
	 *
	 * Constructor that initialises the Adapter.
	 * itemsOrdered contains list of items to be mapped to each row.
	 *
	 * @param activity An activity
	 * @param context The context passed to the ArrayAdapter
	 * @param resource The resource Id of the row layout
	 * @param itemsOrdered The items
	 * @param imageLoader The image loader used for the song images
	 * @param callback Callback informed when the checked state of the list changes
	 * @param removeFromList Callback used to remove items from the list
	 */
	public PlaylistAdapterReorder(Activity activity, Context context, int resource, List<PlaylistItemOrdered> itemsOrdered, ImageLoader imageLoader, ItemChosenCallback callback, RemoveFromListCallback removeFromList) {
		// The ArrayAdapter gets context, while resources, assets and window size come from
		// activity.
		super(context, resource, itemsOrdered);
	
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// store dimension of screen without the status bar
		int statusBarHeight = 0;
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
		}
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		// Height excludes the status bar when the platform exposes its size. Every row dimension
		// below is scaled from width and height.
		height = size.y - statusBarHeight;
				
		items = itemsOrdered;
		this.activity = activity;
		this.imageLoader = imageLoader;
		this.callback = callback;
		
		itemStatusList = new HashMap<String, ItemStatus>();
		
		// Loaded once here, so rows do not re-read the font asset on each bind.
		graphik_medium = Typeface.createFromAsset(activity.getAssets(), "fonts/Graphik_Medium.otf");
		
		this.removeFromList = removeFromList;
		
	}
	
	public void resetStatusList(){
		itemStatusList = new HashMap<String, ItemStatus>();
	}
	
	public void setActivity(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * After this call getView and the other methods must not be used, because the fields they read
	 * are null.
	 */
	public void destroy(){
		activity = null;
		items = null;
		callback = null;
		removeFromList = null;
		// The image loader's callback is detached before the field is cleared, since the call
		// needs the reference.
		imageLoader.setValidImageCallback(null);
		imageLoader = null;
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
		View v = convertView;
		
		// Setup views and assign listeners.
		if (v == null) {
			v = inflater.inflate(R.layout.list_item_checkable, null);
		}
		
		//Get the data object for this row
		final PlaylistItemOrdered item = items.get(position);
		
		//assign unique id of item to view
		v.setTag(item.playlistId);
		
		//Set drag handle behaviour
		ImageView dragHandle = (ImageView) v.findViewById(R.id.drag_handle);
		
		RelativeLayout.LayoutParams dragHandleParams = (RelativeLayout.LayoutParams) dragHandle.getLayoutParams();
		dragHandleParams.height = (int) (height * CatalogueSizeRatios.rowHeightRatio);
		dragHandleParams.width = (int) (height * CatalogueSizeRatios.rowHeightRatio);
		
		// only items not yet played and not playing can be dragged
		if (item.played) {
			// The drag handle's tag is true only for items that are neither played nor playing.
			dragHandle.setTag(false);
		} else if (item.currentPlaying) {
			dragHandle.setTag(false);
		} else {
			dragHandle.setTag(true);
		}
		
		ImageView singstarImage = (ImageView) v.findViewById(R.id.singstarImage);
		
		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) singstarImage.getLayoutParams();
		imageParams.height = (int) (height * CatalogueSizeRatios.rowHeightRatio);
		imageParams.width = (int) (height * CatalogueSizeRatios.rowHeightRatio);
		
		RelativeLayout tint = (RelativeLayout) v.findViewById(R.id.tintLayout);
		
		RelativeLayout.LayoutParams tintParams = (RelativeLayout.LayoutParams) tint.getLayoutParams();
		tintParams.height = (int) (height * CatalogueSizeRatios.rowHeightRatio);
		tintParams.width = (int) (height * CatalogueSizeRatios.rowHeightRatio);
		
		if (item.played) {
			tint.setVisibility(View.VISIBLE);
		} else {
			tint.setVisibility(View.INVISIBLE);
		}
		
		RelativeLayout overallLayout = (RelativeLayout) v.findViewById(R.id.overallLayout);
		
		if (item.played) {
			overallLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistTextLayoutDisable));
		} else if (item.currentPlaying) {
			overallLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistTextLayoutCurrent));
		}  else {
			// Every state branch sets a color, so a recycled row never keeps the previous item's
			// background.
			overallLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
		}
		
		LinearLayout textLayout = (LinearLayout) v.findViewById(R.id.textLayout);
		
		RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();
		textLayoutParams.setMargins((int) (width * CatalogueSizeRatios.paddingFromSide), 0, 0, 0);
		// With a width of 1080 the text column is 432 px wide, with a 38 px left margin.
		textLayoutParams.width = (int) (width * PlaylistSizeRatios.textSizeWidthRatio);
		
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
		orderValueLayoutParams.width = (int) (width * PlaylistSizeRatios.orderTextSizeRatio);
		
		if (item.played) {
			orderValueLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistOrderLayoutDisable));
		} else if (item.currentPlaying) {
			orderValueLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistOrderLayoutCurrent));
		} else {
			orderValueLayout.setBackgroundColor(activity.getResources().getColor(R.color.playlistOrderText));
		}
		
		AutoResizeTextView orderValue = (AutoResizeTextView) v.findViewById(R.id.orderValue);
		ImageView playButton = (ImageView) v.findViewById(R.id.playButton);
		
		// show the order number, or a play button for the item currently playing
		if (item.currentPlaying == false || item.played == true) {
			playButton.setVisibility(View.GONE);
			orderValue.setVisibility(View.VISIBLE);
			orderValue.setPadding(0, (int) ((height * CatalogueSizeRatios.rowHeightRatio) / 6.0F), 0, (int) ((height * CatalogueSizeRatios.rowHeightRatio) / 6.0F));
			orderValue.setTextColor(activity.getResources().getColor(R.color.playlistOrderTextColor));
			orderValue.setText(String.valueOf(position + 1));
		}
		else {
			
			orderValue.setVisibility(View.GONE);
			// Visibility is set in both branches because a recycled row may have had the other
			// view hidden.
			playButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams playButtonParams = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
			playButtonParams.width = (int) (width * PlaylistSizeRatios.playButtonRatio);
			playButtonParams.height = (int) (width * PlaylistSizeRatios.playButtonRatio);
			playButton.setImageDrawable(AssetLoader.getDrawable("play.png", activity.getAssets()));
		}
		
		// The image view's tag records the url and the row position for this binding.
		Tag tag = new Tag();
		tag.imageUrl = item.imageUrl;
		tag.position = position;
		singstarImage.setTag(tag);
		
		imageLoader.displayImage(item.imageUrl, activity, singstarImage, v, position, item.songId);
		
		//Assign the correct text value to the Song name Textview
		RelativeLayout songNameLayout = (RelativeLayout) v.findViewById(R.id.songNameLayout);
		
		LinearLayout.LayoutParams songNameLayoutParams = (LinearLayout.LayoutParams) songNameLayout.getLayoutParams();
		songNameLayoutParams.height = (int) ((height * CatalogueSizeRatios.rowHeightRatio) / 3.0F);
				
		TextView songName = (TextView) v.findViewById(R.id.songName);
		
		try {
			songName.setTypeface(graphik_medium);
			if (item.title != null) {
				// Each char is turned back into its byte and the bytes are decoded as UTF-8. This
				// restores UTF-8 text that was read as Latin-1: "Ã©" becomes the bytes C3 A9, then
				// "é". Chars above U+00FF become '?' before decoding. A null title leaves the text
				// as it was.
				songName.setText(new String(item.title.getBytes("ISO-8859-1"), "UTF-8"));
			}
			
		} catch (UnsupportedEncodingException e) {
			songName.setText(item.title);
		}
				
		//Assign the correct text value to the artist Textview
		RelativeLayout songArtistLayout = (RelativeLayout) v.findViewById(R.id.songArtistLayout);
		
		LinearLayout.LayoutParams songArtistLayoutParams = (LinearLayout.LayoutParams) songArtistLayout.getLayoutParams();
		songArtistLayoutParams.height = (int) ((height * CatalogueSizeRatios.rowHeightRatio) / 3.0F);
		
		TextView songArtist = (TextView) v.findViewById(R.id.songArtist);
		
		try {
			songArtist.setTypeface(graphik_medium);
			if (item.artist != null) {
				songArtist.setText(new String(item.artist.getBytes("ISO-8859-1"), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e1) {
			songArtist.setText(item.artist);
		}
		
		CheckBox listItemChosen = (CheckBox) v.findViewById(R.id.checkBox);
		
		RelativeLayout.LayoutParams checkBoxParams = (RelativeLayout.LayoutParams) listItemChosen.getLayoutParams();
		// The right margin is one thirtieth of the width: 36 px at 1080.
		checkBoxParams.setMargins(0, 0, width / 30, 0);
		
		// only display checkbox if item was not played and is not currently playing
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
				// called only when none is checked.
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
	 * Entries stay in the map but are set to false. notifyDataSetChanged then rebinds the visible
	 * rows so their checkboxes clear.
	 */
	public void uncheckAllCheckBoxes() {
		for (String k : itemStatusList.keySet()) {
			ItemStatus itemStatus = itemStatusList.get(k);
			itemStatus.status = false;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Drops the stored status for this key before asking the owner to remove the entry, so
	 * getSongsToBeDeleted no longer reports it.
	 */
	public void removeItem(String entryId) {
		itemStatusList.remove(entryId);
		removeFromList.removeFromList(entryId);
	}
	
	/**
	 * Returns the stored ids of checked entries in unspecified HashMap order. The result is empty
	 * when nothing is checked.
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

	@Override
	public boolean isImageViewValid(int position, String songId) {
		boolean validImageView = false;
		
		if (items.size() > position) {
			
			if (items.size() >= 0) {
				PlaylistItemOrdered item = items.get(position);
				
				if (java.util.Objects.equals(item.songId, songId)) {
					validImageView = true;
				}
			}
		}
		
		return validImageView;
		
	}
	
}
