/*
 * Custom view that draws the heading band as a single filled shape in the discoverySelectYourPS3
 * colour. The band is the full screen width and a fixed fraction of the screen height tall. A
 * small downward-pointing triangle hangs from its lower edge at the horizontal centre. The whole
 * outline is built once in the constructor.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.draratro.singstar.R;

public class SelectPS3RectangleView extends View {

	private double screenWidth;
	private double screenHeight;

	Paint paint = new Paint();

	Path path;

	public SelectPS3RectangleView(Context context, int screenWidth,
			int screenHeight) {
		super(context);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;

		int logoWidth =(int) (DiscoveryDimensions.widthOfSingstarLogo * screenHeight);
		
		int horizontalDistanceFromEdgeToLogo = (screenWidth - logoWidth)/2;
		
		path = new Path();
		
		path.moveTo(0, 0);
		path.lineTo((float)screenWidth, 0);
		path.lineTo((float)screenWidth, (float)(DiscoveryDimensions.heightOfSelectYourPs3 * screenHeight));
		
		// Left x of the notch. For a width of 600: 600 × 0.0774 = 46.44, half is 23.22, truncated
		// to 23, so 300 - 23 = 277.
		int widthToStartOfRectangle = screenWidth / 2 - (int) ((screenWidth * DiscoveryDimensions.widthOfRectangle) / 2);
		
		// The outline goes from the right end of the notch at x = 600 - 277 = 323 to its tip at
		// about 299.8, then to its left end at about 276.6. For height 1000 the tip is at y = 52.6
		// + 19.4 = 72.
		path.lineTo((float)(screenWidth - widthToStartOfRectangle), (float)(DiscoveryDimensions.heightOfSelectYourPs3 * screenHeight));
		path.lineTo((float)(screenWidth - widthToStartOfRectangle - (screenWidth * DiscoveryDimensions.widthOfRectangle) / 2), (float)(DiscoveryDimensions.heightOfSelectYourPs3 * screenHeight + (screenHeight * DiscoveryDimensions.heightOfRectangle)));
		path.lineTo((float)(screenWidth - widthToStartOfRectangle - (screenWidth * DiscoveryDimensions.widthOfRectangle)), (float)(DiscoveryDimensions.heightOfSelectYourPs3 * screenHeight));
		path.lineTo(0, (float)(DiscoveryDimensions.heightOfSelectYourPs3 * screenHeight));
		path.lineTo(0,0);
	}

	@Override
	public void onDraw(Canvas canvas) {
		paint.setColor(getResources().getColor(R.color.discoverySelectYourPS3));
		paint.setStrokeWidth(3.0f);
		canvas.drawPath(path, paint);
	}
}
