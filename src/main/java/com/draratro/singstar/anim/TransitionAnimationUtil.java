package com.draratro.singstar.anim;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for creating different nice transition animations
 * 
 */
public class TransitionAnimationUtil {
	/**
	 * Height of the status bar in pixels, read from the platform "status_bar_height" dimen. It
	 * stays 0 when that resource is not found. Every drawn view and translation uses screenHeight
	 * - taskbarHeight as its height h.
	 */
	private Context context;
	private int taskbarHeight;
	private int screenWidth;
	private int screenHeight;
	public static final int MAKE_VIEWS_VISIBLE_TIME = 100;
	private final int TRANSITION_ANIMATION_LENGTH = 600;
	/**
	 * 600 - 100 = 500 ms. Without syncTime the end actions fire 100 ms before the 600 ms animation
	 * finishes.
	 */
	private final int NEXT_ACTIVITY_DELAY = (TRANSITION_ANIMATION_LENGTH-100);
	private final int ANIMATION_COLOR = 0xff000000;

	public TransitionAnimationUtil(Context context) {
		this.context = context;
		taskbarHeight = 0;
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			taskbarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}

		// Get the size of the screen
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * Animation Movement 1 (down): (height: normal height h)
	 * Bottom triangle.     (movement: from y: -w-6 -> to y: h)
	 * Middle rectangle.    (movement: from top y: -h-w -> to y: 0)  
	 * @param activity 
	 * @param endAnimationActions 
	 *           The Actions that are supposed to be triggered when the animation is complete.
	 * @param syncTime Waits for the whole animation length instead of the next activity delay.
	 * @param setViewToGone Removes the drawn views when the animation is complete.
	 * @return the AnimationSet
	 */
	public AnimationSet getFirstPhaseOfDownwardsAnimationSet(Activity activity, final ViewGroup setOnthisView,
			List<EndAnimationAction> endAnimationActions, boolean syncTime, boolean setViewToGone) {
		
		// true makes both translations share the set's interpolator.
		final AnimationSet animationSet = new AnimationSet(true);
		final DrawAnimationBottomTriangle triangle = new DrawAnimationBottomTriangle(activity, screenWidth,
				screenHeight-taskbarHeight, ANIMATION_COLOR);
		final DrawAnimationRectangle rectangle = new DrawAnimationRectangle(activity, screenWidth,
				screenHeight-taskbarHeight, ANIMATION_COLOR);
		
		triangle.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		rectangle.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		// The views are added on the UI thread, so this method may be called from another thread.
		// Rectangle is added first, then triangle, and the rectangle is brought to front last, so
		// the rectangle draws above the triangle.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setOnthisView.addView(rectangle);
				setOnthisView.addView(triangle);
				triangle.bringToFront();
				rectangle.bringToFront();
			}
		});

		// The rectangle falls from -(h + w) to 0. Example: a 1080x1920 screen with a 72 px status
		// bar gives h = 1848, so it starts at y = -2928.
		TranslateAnimation rectangleAnim = new TranslateAnimation(0f, 0f,
				-(screenHeight-taskbarHeight+screenWidth), 0f);
		rectangleAnim.setDuration(TRANSITION_ANIMATION_LENGTH);
		rectangleAnim.setRepeatCount(0);
		rectangleAnim.setFillAfter(true);

		// yOffset is added to the Y start: the triangle travels from -w - 6 down to h. With w =
		// 1080 and h = 1848 that is -1086 to 1848.
		int yOffset = -6;
		final TranslateAnimation triangleAnim = new TranslateAnimation(0f, 0f,
				yOffset-screenWidth, screenHeight-taskbarHeight);
		triangleAnim.setDuration(TRANSITION_ANIMATION_LENGTH);
		triangleAnim.setRepeatCount(0);
		triangleAnim.setFillAfter(true);

		// Each view carries its own translation. The returned set holds the same two animation
		// objects.
		rectangle.setAnimation(rectangleAnim);
		triangle.setAnimation(triangleAnim);

		animationSet.addAnimation(rectangleAnim);
		animationSet.addAnimation(triangleAnim);
		animationSet.setZAdjustment(Animation.ZORDER_TOP);
		// The views are shown when the set starts. Nothing happens on end; cleanup and follow-up
		// actions run from the timer in endAnimationAction.
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				triangle.setVisibility(View.VISIBLE);
				rectangle.setVisibility(View.VISIBLE);	
			}

			@Override public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});
		// The end actions fire after a fixed delay counted from this call, not from the
		// animation's actual start or end.
		endAnimationAction(getListOfActions(setViewToGone, endAnimationActions,rectangle,triangle), syncTime, activity);
		return animationSet;
	}

	/**
	 * Animation Movement 2 (down):
	 * top triangle.     (movement: from y: -w -> to: y:h)
	 * middle rectangle. (movement: from y: -6 -> to: y:h+w)
	 * @param activity 
	 * @param endAnimationActions 
	 *           The Actions that are supposed to be triggered when the animation is complete.
	 * @param syncTime Waits for the whole animation length instead of the next activity delay.
	 * @param setViewToGone Removes the drawn views when the animation is complete.
	 * @return the AnimationSet
	 */
	public AnimationSet getSecondPhaseOfDownWardsAnimationSet(Activity activity, final ViewGroup setOnthisView,
			List<EndAnimationAction> endAnimationActions, boolean syncTime, boolean setViewToGone) {
		
		final AnimationSet animationSet = new AnimationSet(true);
		final DrawAnimationTopTriangle triangle = new DrawAnimationTopTriangle(activity, screenWidth,
				screenHeight-taskbarHeight, ANIMATION_COLOR);
		final DrawAnimationRectangle rectangle = new DrawAnimationRectangle(activity, screenWidth,
				screenHeight-taskbarHeight, ANIMATION_COLOR);
		
		triangle.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		rectangle.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		// Draw order comes from the addView calls below: the triangle, added last, draws above the
		// rectangle.
		triangle.bringToFront();
		rectangle.bringToFront();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setOnthisView.addView(rectangle);
				setOnthisView.addView(triangle);
			}
		});

		// The rectangle moves from -6 down to h + w, which takes it fully off screen. With h =
		// 1848 and w = 1080 it ends at 2928.
		TranslateAnimation rectangleAnim = new TranslateAnimation(0f, 0f, -6f,
				screenHeight-taskbarHeight+screenWidth);
		rectangleAnim.setDuration(TRANSITION_ANIMATION_LENGTH);
		rectangleAnim.setRepeatCount(0);
		rectangleAnim.setFillAfter(true);

		// The triangle moves from -w down to h.
		TranslateAnimation triangleAnim = new TranslateAnimation(0f, 0f, -screenWidth,
				screenHeight-taskbarHeight);
		triangleAnim.setDuration(TRANSITION_ANIMATION_LENGTH);
		triangleAnim.setRepeatCount(0);
		triangleAnim.setFillAfter(true);

		rectangle.setAnimation(rectangleAnim);
		triangle.setAnimation(triangleAnim);

		animationSet.addAnimation(rectangleAnim);
		animationSet.addAnimation(triangleAnim);
		endAnimationAction(getListOfActions(setViewToGone, endAnimationActions,rectangle,triangle), syncTime, activity);
		return animationSet;
	}
	/**
	 * Animation Movement 1 (up)
	 * Middle rectangle.  (movement: from y: h+w-6 -> to: y:0)
	 * top triangle.      (movement: from y: h -> to: y:-w)
	 * @param activity 
	 * @param endAnimationActions
	 *           The Actions that are supposed to be triggered when the animation is complete.
	 * @param syncTime Waits for the whole animation length instead of the next activity delay.
	 * @param setViewToGone Removes the drawn views when the animation is complete.
	 * @return the AnimationSet
	 */
	public AnimationSet getFirstPhaseOfUpwardsAnimationSet(Activity activity, final ViewGroup setOnthisView,
			final List<EndAnimationAction> endAnimationActions, boolean syncTime, boolean setViewToGone) {
		
		final AnimationSet animationSet = new AnimationSet(true);
		final DrawAnimationTopTriangle triangle = new DrawAnimationTopTriangle(activity, screenWidth,
				screenHeight-taskbarHeight, ANIMATION_COLOR);
		final DrawAnimationRectangle rectangle = new DrawAnimationRectangle(activity, screenWidth,
				screenHeight-taskbarHeight,ANIMATION_COLOR);
		
		triangle.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		rectangle.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		triangle.bringToFront();
		rectangle.bringToFront();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setOnthisView.addView(rectangle);
				setOnthisView.addView(triangle);
			}
		});

		// The rectangle rises from h + w - 6 to 0. With h = 1848 and w = 1080 it starts at 2922.
		TranslateAnimation rectangleAnim = new TranslateAnimation(0f, 0f,
				screenHeight-taskbarHeight+screenWidth-6, 0f);
		rectangleAnim.setDuration(TRANSITION_ANIMATION_LENGTH);
		rectangleAnim.setRepeatCount(0);
		rectangleAnim.setFillAfter(true);

		// The triangle moves from h up to -w, which takes it off the top.
		TranslateAnimation triangleAnim = new TranslateAnimation(0f, 0f, screenHeight-taskbarHeight,
				-screenWidth);
		triangleAnim.setDuration(TRANSITION_ANIMATION_LENGTH);
		triangleAnim.setRepeatCount(0);
		triangleAnim.setFillAfter(true);

		rectangle.setAnimation(rectangleAnim);
		triangle.setAnimation(triangleAnim);
		
		animationSet.addAnimation(rectangleAnim);
		animationSet.addAnimation(triangleAnim);
		endAnimationAction(getListOfActions(setViewToGone, endAnimationActions,rectangle,triangle), syncTime, activity);
		return animationSet;
	}
	/**
	 * Animation Movement 2 (up)
	 * bottom triangle.  (movement: from y: h -> y:-w)
	 * middle rectangle. (movement: from y: 6 -> y:-h-w)
	 * @param activity 
	 * @param endAnimationActions 
	 *           The Actions that are supposed to be triggered when the animation is complete.
	 * @param syncTime Waits for the whole animation length instead of the next activity delay.
	 * @param setViewToGone Removes the drawn views when the animation is complete.
	 * @return the AnimationSet
	 */
	public AnimationSet getSecondPhaseOfUpwardsAnimationSet(Activity activity, final ViewGroup setOnthisView,
			List<EndAnimationAction> endAnimationActions, boolean syncTime, boolean setViewToGone) {
		
		final AnimationSet animationSet = new AnimationSet(true);
		final DrawAnimationBottomTriangle triangle = new DrawAnimationBottomTriangle(activity, screenWidth,
				screenHeight-taskbarHeight, ANIMATION_COLOR);
		final DrawAnimationRectangle rectangle = new DrawAnimationRectangle(activity, screenWidth,
				screenHeight-taskbarHeight, ANIMATION_COLOR);
		
		triangle.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		rectangle.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		triangle.bringToFront();
		rectangle.bringToFront();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setOnthisView.addView(rectangle);
				setOnthisView.addView(triangle);
			}
		});
		// The rectangle rises from 6 to -(h + w), leaving the screen upwards.
		TranslateAnimation rectangleAnim = new TranslateAnimation(0f, 0f, 6f,
				-(screenHeight-taskbarHeight)-screenWidth);
		rectangleAnim.setDuration(TRANSITION_ANIMATION_LENGTH);
		rectangleAnim.setRepeatCount(0);
		rectangleAnim.setFillAfter(true);

		TranslateAnimation triangleAnim = new TranslateAnimation(0f, 0f, 
				screenHeight-taskbarHeight,-screenWidth);
		triangleAnim.setDuration(TRANSITION_ANIMATION_LENGTH);
		triangleAnim.setRepeatCount(0);
		triangleAnim.setFillAfter(true);

		rectangle.setAnimation(rectangleAnim);
		triangle.setAnimation(triangleAnim);
		animationSet.addAnimation(rectangleAnim);
		animationSet.addAnimation(triangleAnim);
		endAnimationAction(getListOfActions(setViewToGone, endAnimationActions,rectangle,triangle), syncTime, activity);
		return animationSet;
	}
	/**
	 * Adds an action removing the drawn views when they are to be gone.
	 * @param setToGone
	 * @param endAnimationActions
	 * @param rectangle
	 * @param triangle
	 * @return the actions to run when the animation is complete, may be null
	 */
	private List<EndAnimationAction> getListOfActions(boolean setToGone,
			List<EndAnimationAction> endAnimationActions, final View rectangle, final View triangle) {
		// With setToGone, a non-null caller list is changed in place by appending the removal
		// action. Reusing one list across calls therefore piles up removal actions. With setToGone
		// false the list is returned as given, possibly null.
		if(setToGone) {
			List<View> views = new ArrayList<View>();
			views.add(rectangle);
			views.add(triangle);			
			if(endAnimationActions != null) {
				endAnimationActions.add(new RemoveDrawAnimationAction(views));
			} else {
				List<EndAnimationAction> tmp = new ArrayList<EndAnimationAction>();
				tmp.add(new RemoveDrawAnimationAction(views));
				endAnimationActions = tmp; 
			}
		}
		return endAnimationActions;
	}
	/**
	 * Runs the actions on the UI thread after a delay.
	 * @param endAnimationActions
	 * @param syncTime waits for the whole animation length instead of the next activity delay
	 * @param activity 
	 */
	private void endAnimationAction(final List<EndAnimationAction> endAnimationActions , final boolean syncTime, final Activity activity) {
		// A null list schedules nothing, and the drawn views then stay attached.
		if(endAnimationActions != null) {
			final int sleepTime;
			if(!syncTime) {
				sleepTime = NEXT_ACTIVITY_DELAY;
			} else {
				sleepTime = TRANSITION_ANIMATION_LENGTH;
			}
			// Each call starts its own thread. An interrupt cuts the sleep short, and the actions
			// then run early.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Actions run in list order, so the removal action appended by
							// getListOfActions runs after the caller's own actions.
							for(EndAnimationAction action : endAnimationActions) {
								action.endAnimationAction();
							}
						}
					});
				}
			}).start();
		}
	}

}
