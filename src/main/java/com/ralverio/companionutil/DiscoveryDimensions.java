/*
 * Screen proportions shared as public static fields. DiscoveryAnimationHandler and the logo and
 * heading views multiply them by screen size to get pixels. The fields are not final, so any code
 * may change them, but each constructor reads them only once when it runs.
 */
package com.ralverio.companionutil;

/**
 * Layout proportions. Most are fractions of screen height. widthOfRectangle is scaled by screen
 * width and heightOfTail by logo width.
 */
public class DiscoveryDimensions {

	public static float topTaskBarRatio = (float) 0.0342;
	public static float taskBarRatio = (float) 0.0886;
	public static float taskBarQuestionMarkRatio = (float) 0.036;
	public static float taskBarToStartOfSingstarLogo = (float) 0.0609;
	public static float distanceFromEdgeToSingstarLogo = (float) 0.203;
	public static float widthOfSingstarLogo = (float) 0.3324;
	/**
	 * Multiplied by the logo's width, not the screen height, to get the length of the logo's tail.
	 */
	public static float heightOfTail = (float) 0.2507;
	/**
	 * Computed once when the class loads, 1 - 0.2507 = 0.7493; it does not follow later changes to
	 * heightOfTail.
	 */
	public static float widthToLogoTail = 1.0f - heightOfTail;

	public static float buttonPressedSpacedBetweenEdgeOfLogoToMicIconHorizontal = (float) 0.1928;
	public static float buttonPressedSpacedBetweenEdgeOfLogoToMicIconVertical = (float) 0.0822;

	public static float buttonPressedSpacedBetweenEdgeOfLogoToSignIconHorizontal = (float) 0.0741;
	public static float buttonPressedSpacedBetweenEdgeOfLogoToSignIconVertical = (float) 0.2364;

	public static float connectPhoneTextHorizontal = (float) 0.3756;
	public static float connectPhoneTextVertical = (float) 0.0453;

	public static float distanceFromTheBottom = (float) 0.1736;

	/**
	 * Together with taskBarRatio and heightOfSelectYourPs3, this is subtracted from the height to
	 * leave about 0.5486 of it for discovery rows.
	 */
	public static float heightOfSearchBox = (float) 0.3102;

	/**
	 * DiscoveryAnimationHandler uses only the ratio of these two values, to size the inner spinner
	 * image against the outer one.
	 */
	public static float searchSpinnerInner = (float) 0.0388;
	public static float searchSpinnerOuter = (float) 0.0849;

	public static float searchingTextWidth = (float) 0.4201;
	public static float searchingTextHeight = (float) 0.0942;

	/**
	 * Sets the height of the band drawn by SelectPS3RectangleView, and is added to the first
	 * upward slide of the discovery list.
	 */
	public static float heightOfSelectYourPs3 = (float) 0.0526;

	/**
	 * Width is scaled by screen width and height by screen height; together they size the notch
	 * under the heading band.
	 */
	public static float widthOfRectangle = (float) 0.0774;
	public static float heightOfRectangle = (float) 0.0194;

	public static float heightOfDiscoverItem = (float) 0.0886;

	public static float errorHazardSign = (float) 0.0526;
	public static float tryAgainButton = (float) 0.0942;
	public static float exclamationMark = (float) 0.0501;

//	Sets the text size
	public static float searchTextSizeRatio = (float) 0.0434;

	public static float detectingPS3sPlayingRatio = (float) 0.0194;
	public static float widthDetectingPS3Text = (float) 0.65;

	public static float distanceBetweenSearchItemsRatio = (float) 0.0158;

	public static float errorExplanatoryWidth = (float) 0.7;
	public static float bigErrorHeight = (float) 0.088;
	public static float errorExplanatoryHeight = (float) 0.115;

	public static float errorMessageHeight = (float) 0.116;

	public static float paddingTextFromLeft = (float) 0.0807;

}
