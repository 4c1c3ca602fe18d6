// Stand-in for the analytics service's field-name constants: only the one the app uses.
package com.google.analytics.tracking.android;

public class Fields {
	/** Screen name parameter; the app also passes the literal "&cd". */
	public static final String SCREEN_NAME = "&cd";

	private Fields() {
	}
}
