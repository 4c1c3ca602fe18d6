/*
 * Custom view that draws the logo shape: a square with a triangular tail under its left side,
 * centred across the screen. Both sides of the square are a fraction of the screen height. The
 * square's top sits below the task bar by a fixed gap. The constructor builds a fixed outline
 * once. setLogoOffset rebuilds the drawn copy shifted down, and onDraw paints that copy in the
 * logo colour.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.draratro.singstar.R;

public class DrawSingstarLogo extends View {

	private float screenWidth;
	private float screenHeight;

	private float yOffset;

	Paint paint = new Paint();

	/**
	 * The outline built in the constructor is kept unchanged. pathCurrent is rebuilt from it on
	 * each offset, so repeated offsets do not add up.
	 */
	Path pathArchetype;
	Path pathCurrent;

	/**
	 * The y of the tail tip, in screen pixels.
	 */
	public int bottomOfLogo;

	public DrawSingstarLogo(Context context, int screenWidth, int screenHeight) {
		super(context);

		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;

		// The logo side comes from the screen height, while centring uses the screen width. For
		// 1000 × 600 px the side is 332 and the left edge is at (600 - 332) / 2 = 134.
		int logoWidth =(int) (DiscoveryDimensions.widthOfSingstarLogo * screenHeight);

		int horizontalDistanceFromEdgeToLogo = (screenWidth - logoWidth) / 2;

		pathArchetype = new Path();

		bottomOfLogo = (int) ((DiscoveryDimensions.taskBarRatio + DiscoveryDimensions.taskBarToStartOfSingstarLogo) * screenHeight
		+ DiscoveryDimensions.widthOfSingstarLogo * screenHeight
		+ DiscoveryDimensions.heightOfTail * logoWidth);

		// The outline runs top-left, top-right, bottom-right, then along the bottom edge to the
		// tail's start, down to the tail tip below the left edge, and back up. For a logo width of
		// 332 the tail is about 83 px long and wide.
		pathArchetype.moveTo(horizontalDistanceFromEdgeToLogo, (DiscoveryDimensions.taskBarRatio + DiscoveryDimensions.taskBarToStartOfSingstarLogo) * screenHeight);
		pathArchetype.lineTo(
				horizontalDistanceFromEdgeToLogo + DiscoveryDimensions.widthOfSingstarLogo * screenHeight,
				(DiscoveryDimensions.taskBarRatio + DiscoveryDimensions.taskBarToStartOfSingstarLogo) * screenHeight);

		pathArchetype.lineTo(
				horizontalDistanceFromEdgeToLogo + DiscoveryDimensions.widthOfSingstarLogo * screenHeight,
				(DiscoveryDimensions.taskBarRatio + DiscoveryDimensions.taskBarToStartOfSingstarLogo) * screenHeight
						+ DiscoveryDimensions.widthOfSingstarLogo * screenHeight);

		pathArchetype.lineTo(
				DiscoveryDimensions.heightOfTail * logoWidth + horizontalDistanceFromEdgeToLogo,
				(DiscoveryDimensions.taskBarRatio + DiscoveryDimensions.taskBarToStartOfSingstarLogo) * screenHeight
						+ DiscoveryDimensions.widthOfSingstarLogo * screenHeight);
		pathArchetype.lineTo(
				horizontalDistanceFromEdgeToLogo,
				(DiscoveryDimensions.taskBarRatio + DiscoveryDimensions.taskBarToStartOfSingstarLogo) * screenHeight
						+ DiscoveryDimensions.widthOfSingstarLogo * screenHeight + DiscoveryDimensions.heightOfTail * logoWidth);
		pathArchetype.lineTo(
				horizontalDistanceFromEdgeToLogo,
				(DiscoveryDimensions.taskBarRatio + DiscoveryDimensions.taskBarToStartOfSingstarLogo) * screenHeight);

		pathCurrent = new Path(pathArchetype);
}

	@Override
	public void onDraw(Canvas canvas) {
		// Paint keeps its default fill style, so the closed outline is drawn filled.
		paint.setColor(getResources().getColor(R.color.singstarLogoRed));
		paint.setStrokeWidth(3.0f);
		canvas.drawPath(pathCurrent, paint);
	}

	/**
	 * The offset is a fraction of screen height: 0.1 on a 1000 px screen moves the logo 100 px
	 * down. Nothing here asks for a redraw.
	 */
	public void setLogoOffset(float offset) {
		yOffset = offset;
		pathCurrent = new Path(pathArchetype);
		pathCurrent.offset(0, screenHeight * offset);
	}

}
