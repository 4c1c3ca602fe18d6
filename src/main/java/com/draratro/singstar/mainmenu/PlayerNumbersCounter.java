package com.draratro.singstar.mainmenu;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.draratro.singstar.mic.AssetLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Manages the Count of the players in the menu per side
 */

public class PlayerNumbersCounter {

	private static String TAG = "PlayerNumbersCounter";
	private static final float PLAYER_INVISIBLE = 0.0f;
	private static final float PLAYER_VISIBLE = 1.0f;
	private static final float PLAYER_UNSELECTED = 0.25f;

	/**
	 * The count of lit icons. addPlayer and removePlayer keep it between 0 and maxNumberOfPlayers.
	 */
	private int numberOfPlayersCounter = 0;
	private int maxNumberOfPlayers = 0;
	private RelativeLayout playerNumbersLayout = null;
	private Activity activity = null;
	/**
	 * Keys run from 1 to maxNumberOfPlayers. Each key equals the view id of that icon's wrapper
	 * layout.
	 */
	private Map<Integer, ImageView> items = null;
	private int playerIconHeight;

	/**
	 * Constructor takes necessary params such as Layout to place the items
	 * @param playerNumbersLayout
	 * @param maxNumberOfPlayers
	 * @param activity - Used to run items on the UI thread
	 * @param playerIconHeight - size of icons
	 */
	public PlayerNumbersCounter(RelativeLayout playerNumbersLayout, int maxNumberOfPlayers, Activity activity, int playerIconHeight) {
		super();
		this.playerNumbersLayout = playerNumbersLayout;
		this.maxNumberOfPlayers = maxNumberOfPlayers;
		this.activity = activity;
		this.playerIconHeight = playerIconHeight;
		this.items = new HashMap<Integer, ImageView>();
		
		// createPlayerIcons reads activity, playerIconHeight and the layout, so they must
		// be assigned before this call.
		createPlayerIcons();
		
		playerNumbersLayout.setPadding(0, 0, 0, 0); 
	}

	public int getNumberOfPlayers() {
		return numberOfPlayersCounter;
	}

	/**
	 * After this, setTotalSlots and lightTakenSlots must not be called, because they read items
	 * without a null check.
	 */
	public void destroy() {
		this.playerNumbersLayout = null;
		this.activity = null;
		items = null;
	}
	
	/**
	 * This does not post to the UI thread the way the other setters do, so callers must already be
	 * on it.
	 */
	public void buttonPressed(boolean pressed) {
		if (items != null) {
			for (Entry<Integer, ImageView> entry : items.entrySet()) {
				ImageView value = entry.getValue();
				//Change colour to white on button press (on focus), else change colour back to black.
				if (pressed) {
					value.setColorFilter(Color.WHITE);
				} else {
					value.setColorFilter(Color.BLACK);
				}
			}
		}
	}

	private void createPlayerIcons() {
		final AssetManager assetManager = activity.getAssets();
		// The layout must already carry RelativeLayout params, or this cast throws
		// ClassCastException.
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerNumbersLayout.getLayoutParams();
		playerNumbersLayout.setGravity(Gravity.CENTER);
		for (int i = 1; i <= maxNumberOfPlayers; i++) {
			ImageView imageView = new ImageView(activity);
			RelativeLayout layout = new RelativeLayout(activity);
			RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(playerIconHeight, playerIconHeight);
			// The right margin is one eighth of the icon size; for example, 64 px icons get 8 px
			// gaps.
			wrapperParams.setMargins(0, 0, playerIconHeight / 8, 0);
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, playerIconHeight);

			imageView.setImageDrawable(AssetLoader.getDrawable("playlist-icon.png", assetManager)); // loads from assets and sets drawable for you

			imageView.setColorFilter(Color.BLACK); //Set Initial Colour.

			// Giving wrapper i the id i lets wrapper i+1 use RIGHT_OF, which chains the icons left
			// to right.
			layout.setId(i);
			layout.addView(imageView);
			if (i != 1) {
				wrapperParams.addRule(RelativeLayout.RIGHT_OF, i-1);
				wrapperParams.addRule(RelativeLayout.CENTER_VERTICAL);

				imageView.setLayoutParams(iconParams);
				imageView.setScaleType(ScaleType.FIT_CENTER);
				// Every icon starts at 0.25 alpha until players are added.
				imageView.setAlpha(PLAYER_UNSELECTED);

			} else { //1st item.			
				imageView.setLayoutParams(iconParams);
				imageView.setScaleType(ScaleType.FIT_CENTER);
				wrapperParams.addRule(RelativeLayout.CENTER_VERTICAL);
				imageView.setAlpha(PLAYER_UNSELECTED);
			}
			layout.setLayoutParams(wrapperParams);
			playerNumbersLayout.addView(layout);

			items.put(i, imageView);
		}
	}

	public int getMaxNumberOfPlayers() {
		return this.maxNumberOfPlayers;
	}

	//Using Number of Free and Taken Slots, we can determine the status of each slot.
	public void setNumberOfFreeSlots(final int freeSlots, final int totalAvailableSlots) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (items != null) {
						// Walking 1..size depends on the keys being contiguous from 1.
						for (int i = 1; i <= items.size(); i++) {
							ImageView view = items.get(i);
							if (view != null) {
								// Slots past totalAvailableSlots are hidden and the rest are reset
								// before taken ones are lit. For example, free 2 and total 4 gives
								// icons 1-2 visible, 3-4 unselected and 5+ hidden.
								if (i > totalAvailableSlots) {
									view.setAlpha(PLAYER_INVISIBLE);
								} else {
									view.setAlpha(PLAYER_UNSELECTED);
								}
							}
						}
						int takenSlots = totalAvailableSlots - freeSlots;
						// This already runs on the UI thread, but lightTakenSlots still posts each
						// change, so those changes apply after this runnable returns.
						lightTakenSlots(takenSlots);
					}
					
				}
			});
		}
	}


	/**
	 * Only lights icons 1..takenSlots and never dims the others, so callers must reset alpha
	 * first, as setNumberOfFreeSlots does. A takenSlots of 0 or less changes nothing.
	 */
	public void lightTakenSlots(int takenSlots) {
		int counter = 0;
		// Only taken slots at the beginning of the array are filled in.
		for (int i = 1; i <= items.size(); i++) {
			final ImageView item = items.get(i);
			if (item != null) {
				if (i <= takenSlots) {
					counter++;
					activity.runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
							item.setAlpha(PLAYER_VISIBLE);
				        }
				    });
				}
			}
		}
	}

	/**
	 * Unlike lightTakenSlots, this sets every icon: 1..takenSlots visible and the rest unselected,
	 * including icons that were hidden.
	 */
	public void setTotalSlots(int takenSlots) {
		int counter = 0;
		for (int i = 1; i <= items.size(); i++) {
			final ImageView item = items.get(i);
			if (item != null) {
				if (i <= takenSlots) {
					counter++;
					activity.runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
							item.setAlpha(PLAYER_VISIBLE);
				        }
				    });
				} else {
					activity.runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
							item.setAlpha(PLAYER_UNSELECTED);
				        }
				    });
				}
			}
		}
	}

	/**
	 * Dynamic method to add another player and increments the counter.
	 */
	public void addPlayer() {
		ImageView imgView = null;
		if (items != null) {
			// The next icon to light is counter+1. Once all are lit, the lookup returns null and
			// nothing happens.
			imgView = items.get(numberOfPlayersCounter + 1);
		}
		if (imgView != null) {
			final ImageView view = imgView;
			// The counter changes at once, so a second call before the UI thread has run this
			// one lights the next icon.
			if (numberOfPlayersCounter < maxNumberOfPlayers) {
				numberOfPlayersCounter++;
			}
			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
					view.setAlpha(PLAYER_VISIBLE);
		        }
		    });
		}
	}

	/**
	 * Dynamic method which decrements the player counter by 1
	 */
	public void removePlayer() {
		ImageView imgView = null;
		if (items != null) {
			// This is the icon at the current count, meaning the last lit one. With a count of 0
			// there is no key 0, so nothing happens.
			imgView = items.get(numberOfPlayersCounter);
		}
		if (imgView != null) {
			final ImageView view = imgView;
			if (numberOfPlayersCounter > 0) {
				numberOfPlayersCounter--;
			}
			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
					view.setAlpha(PLAYER_UNSELECTED);
		        }
		    });
		}
	}
}
