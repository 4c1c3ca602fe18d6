package com.draratro.singstar.help;

/**
 * Screen dimension ratios used by the help screens.
 */
public class HelperScreenDimensionRatios {

	/**
	 * Every value here is a fraction of a screen dimension, not pixels, so each must be multiplied
	 * by the screen size where it is used. For example, HelperViewAnimations multiplies
	 * heightOfMicImage by screen height, so 1920 px gives about 340 px.
	 */
	public static final float endOfTitleBarToStartOfLogo = 0.0471f;
	public static final float heightOfSingstarLogo = 0.2188f;
	public static final float widthOfSingstarLogo = 0.3113f;
	public static final float fifthPageSpacingToButton = 0.121f;
	public static final float paddingBetweenLogoAndStartOfScreen = 0.0812f;
	public static final float startOfSingstarTextBelowLogo = 0.05263f;
	
	//title bar
	public static final float titleBarRatio = 0.0665f;
	
	//microphone and wifi images
	public static final float heightOfMicImage = 0.1773f;
	public static final float widthOfMicImage = 0.1961f;
	public static final float wifi1 = 0.0247f;
	public static final float wifi2 = 0.0544f;
	public static final float wifi3 = 0.085f;
	public static final float wifi4 = 0.1137f;
	public static final float wifiHeight = 0.0499f;
	public static final float wifiWidth = 0.1186f;
	public static final float wifiLargeHeight = 0.1154f;
	public static final float wifiLargeWidth = 0.1664f;
	
	//for second information screen
	public static final float heightOfController = 0.0877f;
	public static final float widthOfController = 0.2422f;
	
	public static final float spaceBetweenPageNumber = 0.0343f;
	
	//pageNumbers bottom screen
	public static final float spaceOfPageNumbersFromBottom = 0.0388f;
	
	//space from page number to the bottom of the text area
	public static final float spaceFromPageNumToBottomOfText = 0.0582f;
	
	//text area for first page
	public static final float heightOfText1Page0 = 0.1136f;
	public static final float heightOfText2Page0 = 0.0648f;
	public static final float totalSizeOfTextArea = 0.4812f;
	
	public static final float spaceBetweenImagesThirdScreen = 0.0527f;
		
	//Skip Button and Skip zone
	public static final float skipButtonWidth = 0.2402f;
	public static final float skipPaddingRatio = 0.0227f;
	
	
	public static final float spaceBetweenTextItemsFifthPage = 0.0305f;
}
