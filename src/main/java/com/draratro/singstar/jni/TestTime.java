/*
 * Starts background threads that each run for ten seconds of wall-clock time and compare the
 * native getTime with System.currentTimeMillis. The sleep variants log the measured span around
 * every 5 ms sleep. The constant variants take back-to-back readings and log only the smallest
 * gap, once the loop ends. Creating an instance loads the native library through NativeCalls.
 */
package com.draratro.singstar.jni;

import com.draratro.singstar.Logger;

public class TestTime {
	
	private static String TAG = "TestTime";
	
	private NativeCalls nativeCalls = new NativeCalls();
	
	public void sleepTimerNative() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The deadline is fixed once, so the loop stops after about 10000 ms however long
				// each pass takes; an interrupt is only logged and the loop carries on.
				long endTime = System.currentTimeMillis() + 10000;
				while (System.currentTimeMillis() < endTime) {
					try {
						long timeBefore = nativeCalls.getTime();
						Thread.sleep(5);
						long timeAfter = nativeCalls.getTime();
						
						long difference = timeAfter - timeBefore;
						Logger.Error(TAG, "DifferentBetweenTimes Native: " + difference);
					} catch (InterruptedException e) {
						Logger.Error(TAG, "Error exception occured.");
					}
				}
			}
		}).start();
	}
	
	public void sleepTimerNormal() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long endTime = System.currentTimeMillis() + 10000;
				while (System.currentTimeMillis() < endTime) {
					try {
						long timeBefore = System.currentTimeMillis();
						Thread.sleep(5);
						long timeAfter = System.currentTimeMillis();
						
						long difference = timeAfter - timeBefore;
						Logger.Error(TAG, "DifferentBetweenTimes Normal: " + difference);
					} catch (InterruptedException e) {
						Logger.Error(TAG, "Error exception occured.");
					}
				}
			}
		}).start();
	}
	
	public void constantTimerNative() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts at Long.MAX_VALUE so the first difference always replaces it; the logged
				// value stays there only if no pass ran.
				long lowestTime = Long.MAX_VALUE;
				long endTime = System.currentTimeMillis() + 10000;
				while (System.currentTimeMillis() < endTime) {
					long timeBefore = nativeCalls.getTime();
					long timeAfter = nativeCalls.getTime();
					
					long difference = timeAfter - timeBefore;
					if (lowestTime > difference) {
						lowestTime = difference;
					}
				}
				
				Logger.Error(TAG, "Lowest Time Native: " + lowestTime);
			}
		}).start();
	}
	
	public void constantTimerNormal() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long lowestTime = Long.MAX_VALUE;
				long endTime = System.currentTimeMillis() + 10000;
				while (System.currentTimeMillis() < endTime) {
					// Two back-to-back millisecond reads differ by 0 unless the clock ticks
					// between them.
					long timeBefore = System.currentTimeMillis();
					long timeAfter = System.currentTimeMillis();
					
					long difference = timeAfter - timeBefore;
					if (lowestTime > difference) {
						lowestTime = difference;
					}
				}
				
				Logger.Error(TAG, "Lowest Time Normal: " + lowestTime);
			}
		}).start();
	}
	
}
