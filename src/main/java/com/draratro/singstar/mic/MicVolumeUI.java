/*
 * Draws a microphone volume meter as a grey rectangle with a green bar that rises from its bottom
 * edge, inside a full-screen RelativeLayout. The constructor fixes the rectangle from the given
 * width and height. setVolume clamps a level to -1..10 and posts it to the UI thread, where setVol
 * resizes the bar or hides it.
 */
package com.draratro.singstar.mic;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class MicVolumeUI extends RelativeLayout {

	private static final String TAG = "MicVolumeUI";

	private int m_lastVolume = -2;
	
	Activity m_activity;
	
	LinearLayout m_grayBackground;	
	LinearLayout m_volumeMeter;
	private float m_width;
	private float m_height;
	private int m_screenWidth;
	private int m_screenHeight;
	private int m_taskMeterHeight;
	
	float m_w;
	float m_x;
	float m_y;
	float m_h;
	
	public MicVolumeUI(Activity activity, int screenWidth, int screenHeight, int taskMeterHeight, float width, float height) {
		super(activity);
		
		m_activity = activity;
		
		m_width = width;
		m_height = height;
		m_screenWidth = screenWidth;
		m_screenHeight = screenHeight;
		m_taskMeterHeight = taskMeterHeight;
		
		// widthAdd centres the area horizontally on screen; heightAdd moves it down so its bottom
		// sits taskMeterHeight above the screen's bottom edge.
		float widthAdd = (m_screenWidth - width) / 2;
		float heightAdd = (m_screenHeight - taskMeterHeight) - height;
		
		// The meter takes fixed fractions of the area; for example, width 640 and height 284 give
		// m_w 142, m_x = 320 - 71 + widthAdd, m_y about 169 + heightAdd and m_h about 75.
		m_w = 0.221875f * width;
		m_x = (width / 2.0f) - (m_w / 2.0f) + widthAdd;
		m_y = (0.5950704f * height) + heightAdd;
		m_h = (0.26408452f * height);
		
		
		m_grayBackground = new LinearLayout(activity);
		m_grayBackground.setBackgroundColor(0xFF888888);
		m_grayBackground.setLayoutParams(new RelativeLayout.LayoutParams((int)width, (int)height));
		setRect(m_grayBackground, m_x, m_y, m_w, m_h);
		
		
		m_volumeMeter = new LinearLayout(activity);
		m_volumeMeter.setBackgroundColor(0xFF00FF00);	
		
		m_volumeMeter.setLayoutParams(new RelativeLayout.LayoutParams((int)width, (int)height / 2));
		setVol(-1);
		
		RelativeLayout.LayoutParams params = 
		        new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.MATCH_PARENT,
		                RelativeLayout.LayoutParams.MATCH_PARENT);
		
		setLayoutParams(params);
		
		addView(m_grayBackground);
		addView(m_volumeMeter);
	}
	
	private final void setRect(View view, float x, float y, float w, float h) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			params.width = (int)w;
			params.height = (int)h;  
			// The right and bottom margins are the space left to the screen edge and to the task
			// meter, so all four sides of the view are set.
			params.setMargins((int)x, (int)y, (int)(m_screenWidth - x - w), (int)(m_screenHeight - m_taskMeterHeight - y - h));
			view.setLayoutParams(params);
	}
	
	private final synchronized void setVol(int volume) {
		// m_lastVolume starts at -2, so the constructor's setVol(-1) counts as a change and hides
		// the bar.
		if (volume != m_lastVolume) {
			if (volume > -1) {
				// Levels 0..10 map to 1/11..11/11 of m_h; for example, volume 4 gives 5/11 of m_h,
				// and the top moves down by the rest, so the bar grows upward.
				float h = m_h * ((volume + 1f) / 11f);
				setRect(m_volumeMeter, m_x, ((m_y + m_h - h)), m_w, h);
				m_volumeMeter.setVisibility(View.VISIBLE);
			} else {
				m_volumeMeter.setVisibility(View.INVISIBLE);
			}
		}
		
		m_lastVolume = volume;
	}
	
	public final void setVolume(int val) {
		final int finalVol = Math.max(Math.min(val, 10), -1);
		
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setVol(finalVol);		
			}
			
		});
	}
}
