package com.draratro.singstar.anim;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draratro.singstar.ErrorMessageVisibility;
import com.draratro.singstar.R;
import com.draratro.singstar.SoundEffects;

/**
 * A class to handle a blur animation.
 * 
 * @see Blur#fastblur(android.content.Context, Bitmap, int)
 */
public class BlurAnimationScreen {

	private ViewGroup rootLayout;
	private Activity activity;
	private int width;
	private int height;
	private ImageView view; 
	private Bitmap blurAnimBM;

	/**
	 * Ids start at 11, because getBlurViewId increments before returning.
	 */
	private int blurViewCounter = 10;
	private ErrorMessageVisibility errorMessageVisibility;

	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param rootLayout
	 * @param errorMessageVisibility 
	 */
	public BlurAnimationScreen(Activity activity, ViewGroup rootLayout, ErrorMessageVisibility errorMessageVisibility) {
		this.rootLayout = rootLayout;
		this.activity = activity;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();	
		width = dm.widthPixels;
		height = dm.heightPixels;
		this.errorMessageVisibility = errorMessageVisibility;
	}

	/**
	 * Get the current screen as Bitmap. This creates an image of the current screen.
	 * This could have a risk for OutOfMemory exceptions.
	 * 
	 * @return
	 */
	public Bitmap getScreenBitmap() {
		// Returns null when there is no root layout or the root view has not been laid out yet.
		Bitmap bmp = null;
		if(rootLayout != null) {

			View rootView = rootLayout.getRootView();

			if (rootView.getWidth() > 0 && rootView.getHeight() > 0) {
				Bitmap screenBitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(screenBitmap);
				rootView.draw(canvas);

				if (screenBitmap != null) {
					bmp = Bitmap.createBitmap(screenBitmap);
				}
			}
		}
		return bmp;
	}

	/**
	 * 
	 * @return The ImageView containing the blurred image. 
	 */
	public ImageView getBlurredImage() {
		return view;
	}


	/**
	 * This thread blurs the Bitmap and the creates an ImageView to be put on top of the screen.
	 * This should only be run once, since it creates an ImageView to be used in the animation.
	 * This could have some performance issues.
	 * 
	 * @param source The Bitmap we want to apply the blur on.
	 * @param drawAnimation This is a boolean to see if the animation should include some drawing on top of it.
	 */
	public void startGetScreenThread(final Bitmap source, boolean drawAnimation){

		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					source.getWidth();

					// Blur radius 14, then darkened by adjust(), which also consumes its input.
					Bitmap tmpScreen = adjust(Blur.fastblur(activity, source, 14)); 
					source.recycle();

					int statusBarHeight = 0;
					// Falls back to 0 if the system dimen is missing; the top strip is cropped so
					// the overlay lines up below the status bar.
					int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
					if (resourceId > 0) {
						statusBarHeight =  activity.getResources().getDimensionPixelSize(resourceId);
					}
					blurAnimBM = Bitmap.createBitmap(tmpScreen, 0, statusBarHeight, source.getWidth(), source.getHeight() - statusBarHeight);
					tmpScreen.recycle();
					view = new ImageView(activity);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 
							ViewGroup.LayoutParams.MATCH_PARENT);

					/**
					 * Remove the status bar height from the drawing with CustomBlurClipDrawable.
					 */

					final CustomBlurClipDrawable cDrawable = new CustomBlurClipDrawable(
							new BitmapDrawable(blurAnimBM),
							Gravity.TOP | Gravity.LEFT, 
							ClipDrawable.VERTICAL, 
							height, 
							width,
							statusBarHeight);					

					// Level 0 starts the reveal; the animation raises it to 10000, the full
					// Drawable level range.
					cDrawable.setLevel(0);
					view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

					view.setImageDrawable(cDrawable);
					view.setLayoutParams(lp);
					view.bringToFront();	
					view.setScaleType(ImageView.ScaleType.FIT_XY);
					view.setAdjustViewBounds(false);

					// Adding the view to the hierarchy and starting the animation must happen on
					// the UI thread.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							view.setId(getBlurViewId());
							rootLayout.addView(view);							
							Animation revealAnimation = new Animation() {
								@Override
								protected void applyTransformation(float interpolatedTime, Transformation t) {
									super.applyTransformation(interpolatedTime, t);
									// Level grows linearly with time, e.g. interpolatedTime 0.5
									// gives level 5000.
									cDrawable.setLevel((int) (10000 * interpolatedTime));
								}
							};

							// Reveal lasts 400 ms.
							revealAnimation.setDuration(400);
							revealAnimation.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// Sound and error message come only after the reveal has
									// finished.
									SoundEffects.notification.playSound(activity);
									errorMessageVisibility.setErrorMessageVisibility(View.VISIBLE);
								}
							});
							view.startAnimation(revealAnimation);							
						}
					});		

				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Each call returns a new id, so stacked overlays do not share one.
	 */
	private int getBlurViewId() {
		blurViewCounter++;
		return blurViewCounter;
	}

	/**
	 * Remove the blurred image from the RootLayout, and set the view to null
	 */
	public void removeBlurImageFromView() { 
		// Must run on the UI thread; calling it again after removal does nothing.
		if (view != null) {
			rootLayout.removeView(view);
			view = null;
		}		
	}  

	private void createDisconnectMessage() {
	}

	/**
	 * Adjusting the brightness in the Bitmap we got from the Blur calculations.
	 * 
	 * @param source The soure bitmap
	 * @return The new adjusted bitmap
	 */
	private Bitmap adjust(Bitmap source) {  

		// The output is 10 px wider than source, and the extra columns stay transparent.
		final Bitmap bitmap = Bitmap.createBitmap(source.getWidth() + 10, source.getHeight(), Bitmap.Config.ARGB_8888);   

		// get a view that can draw bitmaps on    
		int newColor = activity.getResources().getColor(R.color.lightDarkGrey);
		final Paint paint = new Paint();
		paint.setColor(newColor);
		final Canvas canvas = new Canvas();
		// Each channel is scaled by lightDarkGrey's matching channel / 255, so white becomes that
		// grey; the add value 1 lifts only blue by one step.
		final ColorFilter colorFilter = new LightingColorFilter(activity.getResources().getColor(R.color.lightDarkGrey), 1);
		paint.setColorFilter(colorFilter);
		canvas.setBitmap(bitmap); 
		// draw a bitmap on the canvas with paint    
		canvas.drawBitmap(source, 0, 0, paint);   
		// source is recycled, so callers must not touch it after adjust().
		source.recycle(); 
		return bitmap;

	} 

}
