/*
 * Static wrappers that pass a tag and message straight to android.util.Log at debug, info or error
 * level and return its result.
 */
package com.draratro.singstar;

import android.util.Log;

public class Logger 
{
	public static int Debug(String className, String message)
	{
		return Log.d(className, message);
	}

	public static int Info(String className, String message)
	{
		return Log.i(className, message);
	}

	public static int Error(String className, String message)
	{
		return Log.e(className, message);
	}
}
