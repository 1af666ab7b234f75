/*
 * Dims this window to near-zero brightness while it is shown and turns off pictureFrame_enabled,
 * so the inherited idle check does not relaunch it. A touch or any pause finishes it, and onPause
 * restores the brightness read at creation.
 */
package com.talvotra.controller;

import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

public class BlackScreen extends BaseActivity{
	private final static String		classTag	= "BlackScreen";
	private int mCurrentBrightness; 
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_screen);
		Log.v("SmartHome", "BlackScreen: onCreate()");
		// System brightness on its 0-255 scale, read once; 0 if the setting is missing.
		mCurrentBrightness = getBrightness() ;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.v("SmartHome", "BlackScreen: onStart()");
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		pictureFrame_enabled = false;
		Log.v("SmartHome", "BlackScreen: onResume()");
		setBrightness(0.01f);
	}
	@Override
	public void onPause() {
		super.onPause();
		pictureFrame_enabled = true;
		Log.v("SmartHome", "BlackScreen: onPause()");
		// Converted back to the window's 0-1 scale: a system value of 128 restores 128/255, about
		// 0.5.
		setBrightness(mCurrentBrightness / 255f);
		finish() ;

	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		Log.v("SmartHome", "BlackScreen: dispatchTouchEvent()");
		finish() ;
		// Every touch ends the screen, whatever the views did with the touch.
		return false;

	}
	
	private int getBrightness()
	{
		int nBrightness = 0 ;
		try
		{
			nBrightness = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
		}
		catch (Settings.SettingNotFoundException e )
		{
			Log.e("SmartHome", "BlackScreen: getBrightness() @ " + e.getMessage());
		}
		return nBrightness ;
	}
	
	private void setBrightness(float value)
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes() ;
		lp.screenBrightness = value ;
		getWindow().setAttributes(lp);
	}
}
