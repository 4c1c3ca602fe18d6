// Stand-in for the crash-reporting service's client: start(Context) only logs that it was
// called. Nothing is collected or sent anywhere.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	private Crashlytics() {
	}

	public static void start(Context context) {
		Log.i(TAG, "crash reporting stand-in started; nothing will be reported");
	}
}
