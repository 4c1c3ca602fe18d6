/*
 * Adapter for a list that mixes letter section headers with song rows, sizing every row from the
 * screen height through CatalogueSizeRatios. Each song row shows its title, artist, a cover loaded
 * through ImageLoader, and a toggle button. The selection state lives in the items map rather than
 * in the views, so recycled rows redraw correctly. A toggle reports through ItemChosenCallback
 * whether any song is selected. getSongsToBeAdded and resetSongsToBeAdded read and clear that map,
 * and the ImageLoader calls isImageViewValid to check that a recycled view still shows the song it
 * loaded for.
 */
package com.draratro.singstar.playlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.singstar.R;
import com.draratro.singstar.SoundEffects;
import com.draratro.singstar.mic.AssetLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class AlphabetListAdapter extends ArrayAdapter<AlphabetListAdapter.Row> implements ValidImageCallback
{
	/**
	 * Keyed by song id concatenated with artist; each value holds the selected flag and the song
	 * id.
	 */
	private Map<String, ItemValue>				items;
	private final String						TAG				= "AlphabetListAdapter";

	/**
	 * Static, so setRows replaces the list for every adapter instance; getCount and getItem read
	 * this field and so follow the replacement.
	 */
	private static List<Row> rows = new ArrayList<Row>();
	private Activity							activity;
	private ImageLoader imageLoader;
	private ItemChosenCallback itemChosenCallback;
	private Drawable							defaultImage;
	private int									height;
	private int									width;

	private String								Yes				= "YES";
	private String								No				= "No";

	private Typeface							graphik_light;
	private Typeface							graphik_medium;
	private Typeface							graphik_regular;

	/**
	 * Detaches the loader and drops the activity and callback; getView needs the activity, so the
	 * adapter must not render rows after this.
	 */
	public void destroy(){
        itemChosenCallback=null;
		if(imageLoader != null){
			imageLoader.stop();
			imageLoader.setValidImageCallback(null);
			imageLoader.setActivity(null);
			imageLoader=null;
		}
		activity = null;
		itemChosenCallback = null;
	}
	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}

	public AlphabetListAdapter(Activity activity, ImageLoader imageLoader,ItemChosenCallback itemChosenCallback,Map<String, ItemValue> items)
	{
		super(activity, 1, rows);
		this.activity = activity;
		this.defaultImage = AssetLoader.getDrawable("add-song-positive.png", activity.getAssets());
		this.imageLoader=imageLoader;
		this.itemChosenCallback=itemChosenCallback;
		this.items =items;

		graphik_light = Typeface.createFromAsset(activity.getAssets(), "fonts/Graphik_Light.otf");
		graphik_medium = Typeface.createFromAsset(activity.getAssets(), "fonts/Graphik_Medium.otf");
		graphik_regular = Typeface.createFromAsset(activity.getAssets(), "fonts/Graphik_Regular.otf");

	}

	public void remove()
	{
	}

	@Override
	public int getCount()
	{
		return rows.size();
	}

	@Override
	public Row getItem(int position)
	{
		return rows.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		// Type 0 is a song row and type 1 a section header, matching getItemViewType, so the list
		// only hands back a convertView of the same layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return getItem(position) instanceof Section ? 1 : 0;
	}

	public Map<String, ItemValue> getItems() {
		return items;
	}



	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View layout = convertView;

		// get screen resolution.
		int statusBarHeight = 0;
		// Looks up the platform status bar height by name; if it is not found the height stays 0,
		// and the whole display height is used.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
		}
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y - statusBarHeight;

		if (getItemViewType(position) == 0)
		{
			// Item.

			if (layout == null)
			{
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = (RelativeLayout) inflater.inflate(R.layout.row_item, parent, false);
			}

			// get the main relative list layout.
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) layout.getLayoutParams();
			// With rowHeightRatio 0.1 and a height of 1800 px the row is 180 px, and the title and
			// artist strips below get a third each, 60 px.
			lp.height = (int) (CatalogueSizeRatios.rowHeightRatio * height);

			final Item item = (Item) getItem(position);
			RelativeLayout songNameLayout = (RelativeLayout) layout.findViewById(R.id.songNameLayout);
			LinearLayout.LayoutParams songNameLp = (LinearLayout.LayoutParams) songNameLayout.getLayoutParams();
			songNameLp.height = (int) ((CatalogueSizeRatios.rowHeightRatio * height) / 3f);

			// get the song name.
			TextView songName = (TextView) layout.findViewById(R.id.songName);
			try
			{
				songName.setTypeface(graphik_medium);
				// Encodes the title back to ISO-8859-1 bytes and decodes them as UTF-8, turning
				// text such as "Ã©" into "é"; if an encoding is unsupported, the raw title is
				// shown.
				songName.setText(new String(item.song.getTitle().getBytes("ISO-8859-1"), "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				songName.setText(item.song.getTitle());
			}

			// get the song artist.
			RelativeLayout songArtistLayout = (RelativeLayout) layout.findViewById(R.id.songArtistLayout);
			LinearLayout.LayoutParams songArtistLayoutLp = (LinearLayout.LayoutParams) songArtistLayout.getLayoutParams();
			songArtistLayoutLp.height = (int) ((CatalogueSizeRatios.rowHeightRatio * height) / 3f);
			TextView songArtist = (TextView) layout.findViewById(R.id.songArtist);
			try
			{
				songArtist.setTypeface(graphik_medium);
				songArtist.setText(new String(item.song.getArtist().getBytes("ISO-8859-1"), "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				songArtist.setText(item.song.getArtist());
			}

			// get the selector.
			final ImageButton positiveButton = (ImageButton) layout.findViewById(R.id.positiveButton);
			RelativeLayout.LayoutParams selectorLp = (RelativeLayout.LayoutParams) positiveButton.getLayoutParams();
			selectorLp.height = (int) (CatalogueSizeRatios.sizeOfPositiveButton * height);
			selectorLp.width = (int) (CatalogueSizeRatios.sizeOfPositiveButton * height);
			positiveButton.setBackgroundDrawable(AssetLoader.getDrawable("add-song-positive.png", activity.getAssets()));
			selectorLp.setMargins(0, 0, (int) (CatalogueSizeRatios.paddingFromSide * width), 0);

			// get the image view.
			ImageView singstarImageView = (ImageView) layout.findViewById(R.id.singstarImage);
			RelativeLayout.LayoutParams imageViewLp = (RelativeLayout.LayoutParams) singstarImageView.getLayoutParams();
			imageViewLp.height = (int) (CatalogueSizeRatios.rowHeightRatio * height);
			imageViewLp.width = (int) (CatalogueSizeRatios.rowHeightRatio * height);
			// The tag records which URL and position this view was bound for, since the view may
			// be reused for another row before the image arrives.
			Tag tag = new Tag();
			tag.imageUrl = item.song.getImageUrl();
			tag.position = position;
			singstarImageView.setTag(tag);
			// Passes the position and song id so the loader can confirm through isImageViewValid
			// that the row still holds this song.
			imageLoader.displayImage(item.song.getImageUrl(), activity, singstarImageView, layout,position,item.song.getSongId());

			// get the text layout.
			LinearLayout textviewLayout = (LinearLayout) layout.findViewById(R.id.textLayout);
			RelativeLayout.LayoutParams textViewLp = (RelativeLayout.LayoutParams) textviewLayout.getLayoutParams();
			textViewLp.setMargins((int) (CatalogueSizeRatios.paddingFromSide * width), 0, 0, 0);
			textViewLp.width = (int) (PlaylistSizeRatios.textWidthCatalogue * width);

			// A new listener is set on every bind, replacing the one left on a recycled button.
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SoundEffects.menu_quick_Action.playSound(activity);
					// An entry always exists here because binding the row inserts one when it is
					// missing.
					ItemValue value = items.get(item.song.getSongId() + item.song.getArtist());

					if (!value.status)
					{
						positiveButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
						positiveButton.setBackgroundResource(R.drawable.list_round_button_green);
						items.put(item.song.getSongId() + item.song.getArtist(), new ItemValue(true, item.song.getSongId()));
					}
					else
					{
						positiveButton.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
						positiveButton.setBackgroundResource(R.drawable.list_round_button_white);
						items.put(item.song.getSongId() + item.song.getArtist(), new ItemValue(false, item.song.getSongId()));
					}

					// Each unselected entry met before a selected one reports false, and the first
					// selected entry reports true and stops, so the last call tells whether
					// anything is selected.
					boolean found = false;
					for (ItemValue tempItemValue : items.values())
					{
						if (tempItemValue.status)
						{
							found=true;
							itemChosenCallback.itemChosen(true);
							break;
						}
						else {
							if (!found) {
								itemChosenCallback.itemChosen(false);
							}
						}
					}
				}
			});

			ItemValue value = items.get(item.song.getSongId() + item.song.getArtist());

			// Redraws the button from the map, so a recycled view shows this song's state and not
			// the previous row's.
			if ((value != null) ? value.status : false)
			{
				positiveButton.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
				positiveButton.setBackgroundResource(R.drawable.list_round_button_green);
			}
			else 
			{
				positiveButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
				positiveButton.setBackgroundResource(R.drawable.list_round_button_white);
				// A song's first bind adds an unselected entry, which getSongsToBeAdded and the
				// click handler later rely on.
				if (value==null) {
					items.put(item.song.getSongId() + item.song.getArtist(), new ItemValue(false, item.song.getSongId()));
				}
			}

		}
		else
		{
			// Section header.

			if (layout == null)
			{
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = (LinearLayout) inflater.inflate(R.layout.row_section, parent, false);
			}

			// set the section height.
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) layout.getLayoutParams();
			// Uses the height computed above, as item rows do.
			lp.height = (int) (CatalogueSizeRatios.rowLetterHeightRatio * height);

			Section section = (Section) getItem(position);
			TextView textView = (TextView) layout.findViewById(R.id.textView1);
			textView.setTypeface(graphik_medium);
			// The listHeader string resource is parsed as an integer sp size; a non-integer value
			// throws NumberFormatException.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(activity.getResources().getString(R.string.listHeader)));
			textView.setText(section.text);

		}

		return layout;
	}

	/**
	 * Ids come out in the map's iteration order, which depends on the Map implementation that was
	 * passed in.
	 */
	public List<String> getSongsToBeAdded() {
		List<String> songsToBeAdded = new ArrayList<String>();

		Iterator<String> i = items.keySet().iterator();

		while (i.hasNext()) {
			String key = i.next();
			ItemValue value = items.get(key);
			if (value.status) {
				songsToBeAdded.add(value.id);
			}
		}

		return songsToBeAdded;
		}

	/**
	 * Clears each flag in place instead of replacing entries, then notifies the list so that
	 * visible buttons redraw as unselected.
	 */
	public void resetSongsToBeAdded() {
		Iterator<String> i = items.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			items.get(key).status=false;
		}

		this.notifyDataSetChanged();
	}

	@Override
	public boolean isImageViewValid(int position, String songId) {
		boolean isValid = false;
		if (rows != null && position < rows.size() && rows.get(position) instanceof Item) {
			Item item = (Item) rows.get(position);
			if (item.song.getSongId().equals(songId)) {
				isValid = true;
			}
		}
		return isValid;
	}
	/**
	 * Common base of Item and Section rows, told apart with instanceof.
	 */
	public static abstract class Row {}
}
