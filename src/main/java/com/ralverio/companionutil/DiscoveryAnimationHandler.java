/*
 * Builds rows for a discovery list at runtime and slides their container up as rows appear. The
 * constructor takes the screen height and subtracts the task bar, search box and heading fractions
 * from it. A sixth of what remains, less 3, becomes each row's height. addNewEntryToDiscovery
 * builds one row: a transparent full-width button over a text label, with a two-image spinner on
 * the right. It chains the row below the previous id, stores it in the caller's map and adds it to
 * discoveryLayout. addDiscoveryItems slides discoveryLayout up by one row, or by a row plus the
 * heading on the first call, and keeps the shift through translationY.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draratro.singstar.R;
import com.draratro.singstar.mic.AssetLoader;

import java.util.Map;

public class DiscoveryAnimationHandler {

	/**
	 * Counts calls to addDiscoveryItems; while it is zero the next slide uses firstItemInList.
	 */
	private int totalItemsInList;
	private int height;
	/**
	 * Height left for rows: the given height minus the task bar, search box and heading fractions.
	 */
	private float totalHeight;
	private Activity activity;
	private RelativeLayout discoveryLayout;
	private ScrollView discoveryItems;

	/**
	 * First slide distance: the row height plus the heading band, rounded up; for height 1000 this
	 * is ceil(89 + 52.6) = 142.
	 */
	private final float firstItemInList;
	/**
	 * Distance of every later slide, equal to the row height: 89 for height 1000.
	 */
	private float otherItemsInList;

	/**
	 * Map owned by the caller, keyed by row id; a duplicate id replaces the earlier entry.
	 */
	private Map<Integer, RelativeLayout> listOfDiscoveryItems;

	public DiscoveryAnimationHandler(RelativeLayout discoveryLayout, ScrollView discoveryItems, Activity activity,
			int height, Map<Integer, RelativeLayout> listOfDiscoveryItems) {

		this.discoveryLayout = discoveryLayout;
		this.discoveryItems = discoveryItems;
		this.activity = activity;
		this.height = height;
		this.listOfDiscoveryItems = listOfDiscoveryItems;

		totalItemsInList = 0;

		// For height 1000: 1000 - (88.6 + 310.2 + 52.6) = 548.6, and ceil(548.6 / 6) - 3 = 92 - 3
		// = 89.
		totalHeight = height
				- (DiscoveryDimensions.taskBarRatio * height + DiscoveryDimensions.heightOfSearchBox * height + height
						* DiscoveryDimensions.heightOfSelectYourPs3);

		firstItemInList = (int) Math.ceil(Math.ceil(totalHeight / 6) - 3 + height
				* DiscoveryDimensions.heightOfSelectYourPs3);

		otherItemsInList = (int) Math.ceil(Math.ceil(totalHeight / 6) - 3);

	}

	/**
	 * Ids must run 1, 2, 3 and so on, because each row is placed below the view whose id is one
	 * less. The id is also the row's view id and its map key.
	 */
	public void addNewEntryToDiscovery(final int id) {
		Button button = new Button(activity);
		TextView consoleName = new TextView(activity);

		button.setText("" + id);

		final RelativeLayout relativeLayout = new RelativeLayout(activity);
		relativeLayout.setId(id);

		// Row height is ceil(totalHeight / 6) - 3; with the 3 px bottom margin set below, rows
		// repeat every ceil(totalHeight / 6) px, 92 for height 1000.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) Math.ceil(totalHeight / 6) - 3);

		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) Math.ceil(totalHeight / 6) - 3);

		// Inner spinner size as a fraction of the outer one: 0.0388 / 0.0849, about 0.457.
		final float innerOuterSpinnerRatio = DiscoveryDimensions.searchSpinnerInner / DiscoveryDimensions.searchSpinnerOuter;

		RelativeLayout codeSpinnerLayout = new RelativeLayout(activity);
		// The spinner box is square, a sixth of the row space divided by 1.3: 92 / 1.3 = 70.7,
		// truncated to 70.
		RelativeLayout.LayoutParams codeSpinnerLayoutParams = new RelativeLayout.LayoutParams(
				(int) (Math.ceil(totalHeight / 6) / 1.3), (int) (Math.ceil(totalHeight / 6) / 1.3));
		codeSpinnerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		codeSpinnerLayout.setLayoutParams(codeSpinnerLayoutParams);
		codeSpinnerLayout.setId(1);

		RelativeLayout.LayoutParams codeSpinnerOuterParams = new RelativeLayout.LayoutParams(
				(int) (Math.ceil(totalHeight / 6) / 1.3), (int) (Math.ceil(totalHeight / 6) / 1.3));
		codeSpinnerOuterParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		codeSpinnerOuterParams.addRule(RelativeLayout.CENTER_VERTICAL);

		// The inner image's side is the outer side times the ratio: 70.77 × 0.457, about 32 px.
		// Both images are centred, so the inner one sits in the middle of the outer one.
		RelativeLayout.LayoutParams codeSpinnerInnerParams = new RelativeLayout.LayoutParams(
				(int) ((Math.ceil(totalHeight / 6) / 1.3) * innerOuterSpinnerRatio), (int) ((Math.ceil(totalHeight / 6) / 1.3) * innerOuterSpinnerRatio));
		codeSpinnerInnerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		codeSpinnerInnerParams.addRule(RelativeLayout.CENTER_VERTICAL);

		ImageView codeSpinnerOuter = new ImageView(activity);
		codeSpinnerOuter.setBackgroundDrawable(AssetLoader.getDrawable("spinner_code_outer.png",
				activity.getAssets()));
		codeSpinnerOuter.setLayoutParams(codeSpinnerOuterParams);
		codeSpinnerOuter.setId(2);

		ImageView codeSpinnerInner = new ImageView(activity);
		codeSpinnerInner.setBackgroundDrawable(AssetLoader.getDrawable("spinner_code_inner.png",
				activity.getAssets()));
		codeSpinnerInner.setLayoutParams(codeSpinnerInnerParams);
		codeSpinnerInner.setId(3);

		// The inner image is added last, so it is drawn over the outer one.
		codeSpinnerLayout.addView(codeSpinnerOuter);
		codeSpinnerLayout.addView(codeSpinnerInner);

		RelativeLayout.LayoutParams consoleNameParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		consoleNameParams.addRule(RelativeLayout.CENTER_VERTICAL);
		consoleNameParams.addRule(RelativeLayout.ALIGN_LEFT);
		consoleName.setLayoutParams(consoleNameParams);
		consoleName.setText("This is consoleNAme");

		consoleName.setId(4);
		button.setId(5);

		// The button is transparent, so the row background set on touch shows through it.
		button.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
		button.setPadding(0, 0, 0, 0);
		button.setLayoutParams(buttonParams);
		// Returning true consumes every touch on the row. Down sets the pressed colour and up or
		// cancel clears it.
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relativeLayout.setBackgroundColor(activity.getResources().getColor(
							R.color.singstarMicColorPressed));
				}
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					relativeLayout.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
				}
				return true;
			}
		});

		// Leaves a 3 px gap under each row.
		params.setMargins(0, 0, 0, 3);

		// Row 1 anchors to the top; every other row hangs below the row with id - 1, so a missing
		// predecessor breaks the chain.
		if (id != 1) {
			params.addRule(RelativeLayout.BELOW, id - 1);
		} else
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		relativeLayout.setLayoutParams(params);
		relativeLayout.addView(button);
		relativeLayout.addView(consoleName);
		relativeLayout.addView(codeSpinnerLayout);

		// Moving the button to the end of the child list draws it last and gives it first chance
		// at touches over the label and spinner.
		button.bringToFront();

		listOfDiscoveryItems.put(id, relativeLayout);
		discoveryLayout.addView(relativeLayout);
	}

	/**
	 * Each call starts one 1000 ms slide of the whole container. The counter is raised before the
	 * slide runs, so only the very first call uses the larger distance.
	 */
	public void addDiscoveryItems() {
		float totalMove;
		final TranslateAnimation moveUp;

		if (totalItemsInList == 0) {
			moveUp = new TranslateAnimation(0, 0, 0, -firstItemInList);
			totalMove = firstItemInList;
		} else {
			moveUp = new TranslateAnimation(0, 0, 0, -otherItemsInList);
			totalMove = otherItemsInList;
		}

		totalItemsInList++;

		moveUp.setDuration(1000);
		// No fill after: onAnimationEnd moves the layout itself, so the translation is not held on
		// top of it.
		moveUp.setFillAfter(false);
		// Fill-before applies the start transform from the moment the animation is set, not from
		// its first frame.
		moveUp.setFillBefore(true);

		// The slide is started on the UI thread. Clearing first cancels a slide still running, so
		// a new one starts from the current translation.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				discoveryLayout.clearAnimation();
				discoveryLayout.setAnimation(null);
				discoveryLayout.startAnimation(moveUp);
			}
		});

		// The listener is attached after the slide has been posted. The end callback is read when
		// the animation finishes on a later frame.
		moveUp.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Shifts the layout up by the same distance, rounded up, through its translation, which
			// a later relayout keeps, so the next slide starts from the moved position.
			public void onAnimationEnd(Animation animation) {
				discoveryLayout.setTranslationY(discoveryLayout.getTranslationY() - (int) Math.ceil(totalMove));
			}

		});
	}

	public void removeDiscoveryItem() {
	}

}
