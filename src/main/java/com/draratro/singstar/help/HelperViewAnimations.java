package com.draratro.singstar.help;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Static factories for the help screen animations. Each call builds a new animation, and the
 * caller attaches and starts it.
 */
public class HelperViewAnimations {

	
	
	/**
	 * Ratio used for translation coords, used in conjunction with screen dimensions
	 * Refers to ratio of screen length/height to how much to translate 
	 */
	public static final float firstScreenMicMovementRatio = 0.085f;
	
	
	
	/**======================
	 * Class: Helper Animations
	 *  Function: getSlideDownTitleBarAnimation
	 *  Description: Causes the titleAnimation Container to slide down from
	 *  above the screen to the screen where it is static 
	 *  Parameters: delay
	 *  true: Titlebar will slide down with a duration of 400ms
	 *  false: Titlebar will appear immediately with a duration of 0ms
	 * @return TranslateAnimation : Animation sliding the title bar down
	 ========================*/
	public static Animation getSlideDownTitleBarAnimation(final boolean delay) {
		AnimationSet set = new AnimationSet(true);
		// A start Y of -1.0 relative to self places the view one full own height above its resting
		// spot, so it enters from above.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		if(delay){
			animation.setDuration(400);
		}else{
			// With zero duration the slide ends on the first frame, and setFillAfter keeps the
			// view at its final position.
			animation.setDuration(0);
		}
		
		animation.setFillAfter(true);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.25f);
		
		// Returns the bare TranslateAnimation, not the set.
		return animation;
	}
	
	
	/**======================
	 *  Class: Helper Animations
	 *  Function: getSlideUpTitleBarAnimation
	 *  Description: Causes the titleAnimation Container to slide up from
	 *  where it currently is to above the screen
	 * @return TranslateAnimation : Animation with fixed length duration
	 ========================*/
	public static Animation getSlideUpTitleBarAnimation(){
		AnimationSet set = new AnimationSet(true);
		// Ends one full own height above the start; setFillAfter keeps it there once finished.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		animation.setDuration(200);
		animation.setFillAfter(true);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.25f);
		
		return animation;
	}
	
	
	/**======================
	 * 
	 * FUNCTION: getThirdScreenBouncingWifiAnimation
	 * Description: Returns animator set to cause the wifiLayoutContainer to
	 * move to a position above Ycoords with a bounce, and also alpha to 1.
	 * 
	 * Parameters:
	 * 		DisplayMetrics
	 * 		rlayout
	 * 		Ycoords
	 * 		restore
	 *
	 * 
	 *=======================*/
	public static AnimatorSet getThirdScreenBouncingWifiAnimation(final DisplayMetrics dm, final RelativeLayout rlayout  ,
			final int Ycoords,  final boolean restore ) {
		
	
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		
		int microphoneYMargin = (int)(screenHeight*HelperScreenDimensionRatios.heightOfMicImage);
		
		int xcoordmic = dm.widthPixels / 2;
		int duration = 700;
		
		// A 1 ms duration jumps almost straight to the end state when the screen is restored.
		if (restore == true){
			duration = 1;
		}
		
		
		
		//Calculate target Y position
		float failSafeY = microphoneYMargin+(screenHeight*0.0425f);
		// The target is Ycoords minus the mic image height and a further 4.25% of screen height.
		// Example with height 1920 and Ycoords 1000: 340 + 81.6 = 421.6, so the target y is 578.4.
		float initY = Ycoords-failSafeY;
		
		
		AnimatorSet bouncer = new AnimatorSet();
		
		
		float layoutYpos = rlayout.getY();
		float layoutYheight = rlayout.getHeight();
		
		
		// With a single value, the animator starts from the view's current y. Because it animates
		// the real property, the final position sticks without fill settings.
		ObjectAnimator transAnimation = ObjectAnimator.ofFloat(rlayout, "y", new float[]{initY});
		transAnimation.setInterpolator(new BounceInterpolator());
		
		// Fades in from fully transparent while the move runs.
		ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(rlayout, "alpha", new float[] {0.0f, 1.0f});

		
		
		// Applies the same duration to both child animators.
		bouncer.setDuration(duration);
		
		bouncer.play(transAnimation).with(fadeAnimation);

		

		return bouncer;

	}
	
	
	/**======================
	 * FUNCTION: getSecondScreenBouncingControllerAnimation
	 * Description: returns an animation set which will move the view
	 * up by a certain number of pixels with a bounce, as well as change
	 * the alpha to fully visible.
	 * 
	 * Parameters:
	 * 		DisplayMetrics,  
	 * 		ImageView to be affected  
	 * 		half: true means only half of the movement is used
	 * 		immediate: should be used when the screen is restored due to config change and then
	 * 			there is not time to taken do an aesthetic animation
	 * Return:
	 * 		Animation Set
	 * =======================*/
	public static Animation getSecondScreenBouncingControllerAnimation(final DisplayMetrics dm, final ImageView controller  ,
			final boolean half,  final boolean immediate) {
		
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		
		int xcoordmic = dm.widthPixels / 2;
		
		int duration = 700;
		if (immediate==true){
			duration = 1;
		}
		
		
		// With false, each child keeps its own interpolator, so the bounce affects only the move
		// and not the fade.
		AnimationSet animationSet  = new AnimationSet(false);
		// Keeps the moved, visible end state once the animation finishes. A view animation does
		// not change the layout position itself.
		animationSet.setFillAfter(true);
		
		float yMovePixels;
		// Negative values move the view up. With height 1920, the full move is -163.2 px and the
		// half move is -81.6 px.
		if (half==true){
			 yMovePixels = -(screenHeight*firstScreenMicMovementRatio/2);
		}else{
			 yMovePixels = -(screenHeight*firstScreenMicMovementRatio);
		}
		
		// This constructor takes absolute pixel deltas, not ratios of the view size.
		TranslateAnimation translate = new TranslateAnimation(
				0.0f, 0.0f, 0.0f, yMovePixels);
		translate.setDuration(duration);
		translate.setInterpolator(new BounceInterpolator());
		
		
		AlphaAnimation fadeAnimation = new AlphaAnimation( 0.0f, 1.0f);
		fadeAnimation.setDuration(duration);
		
		animationSet.addAnimation(translate);
		animationSet.addAnimation(fadeAnimation);
		
		return animationSet;
	}
	
	
	/**======================
	 * FUNCTION: getFirstScreenBouncingMicAnimation
	 * Description: returns an animation set which will move the view
	 * up by a certain number of pixels with a bounce, as well as change
	 * the alpha to fully visible.
	 * 
	 * Parameters:
	 * 		DisplayMetrics,  
	 * 		ImageView to be affected  
	 * 		half: true means only half of the movement is used
	 * 		immediate: should be used when the screen is restored due to config change and then
	 * 			there is not time to taken do an aesthetic animation
	 * Return:
	 * 		Animation Set
	 * =======================*/
	public static Animation getFirstScreenBouncingMicAnimation(final DisplayMetrics dm, final ImageView microphone,
			final boolean half, final boolean immediate) {
		
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		
		int xcoordmic = dm.widthPixels / 2;
		
		int duration = 700;
		if (immediate==true){
			duration = 1;
		}
		
		
		// With false each child keeps its own interpolator, and fill-after holds the end state,
		// the same as for the controller animation.
		AnimationSet animationSet  = new AnimationSet(false);
		animationSet.setFillAfter(true);
		
		float yMovePixels;
		// Same movement as the controller animation; with height 1920, the half move is -81.6 px.
		if (half==true){
			 yMovePixels = -(screenHeight*firstScreenMicMovementRatio/2);
		}else{
			 yMovePixels = -(screenHeight*firstScreenMicMovementRatio);
		}
		
		
		TranslateAnimation translate = new TranslateAnimation(
				0.0f, 0.0f, 0.0f, yMovePixels);
		translate.setDuration(duration);
		translate.setInterpolator(new BounceInterpolator());
		
		AlphaAnimation fadeAnimation = new AlphaAnimation( 0.0f, 1.0f);
		fadeAnimation.setDuration(duration);
		
		animationSet.addAnimation(translate);
		animationSet.addAnimation(fadeAnimation);
		
		return animationSet;
	}

}
