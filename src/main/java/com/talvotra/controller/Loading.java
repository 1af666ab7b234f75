/*
 * Runs a splash screen as a chain of handler messages: onCreate posts 1001, and each handled code
 * calls a method that posts the next code (2001, 8001, then 9001). The final step marks login as
 * passed and opens either WelcomePageLogin or AccountInfo, chosen by a stored first-use flag.
 */
package com.talvotra.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

public class Loading extends BaseActivity {

	private static final String classTag = "Loading";
	
	Handler updateUI = new Handler() {
		public void handleMessage(Message msg) {
			
			Log.v("SmartHome", "Loading: updateUI() @ " + msg.what); 
			
			// Messages still queued after the activity starts finishing are dropped, so the chain
			// stops and no further screen is launched.
			if (!isFinishing()) {
				
				switch (msg.what) {
				case 1001:
					setDeviceConfig();
					break;
				case 2001:
					roomInitialization();
					break;
				case 8001:
					backdoor();
					break;
				case 9001:
					// Set before startApp runs, so the flag is already true when the next activity
					// is started.
					isPassLoginState = true;
					startApp();
					break;

				}
			}

		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		Log.v("SmartHome", ".\n.\n.");
		Log.v("SmartHome", "Loading: onCreate()");
		
		updateUI.sendEmptyMessage(1001);
		
	}

	public void setDeviceConfig() {
		updateUI.sendEmptyMessage(2001);
	}
	
	public void roomInitialization() {
		updateUI.sendEmptyMessage(8001);
	}

	public void backdoor() {
		updateUI.sendEmptyMessage(9001);
	}
	
	public void startApp() {
		// Defaults to true when the key was never written, so a fresh install goes to
		// WelcomePageLogin.
		boolean isFirstTimeUse = 
			PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "first_time_use", true);
		
		 if (isFirstTimeUse) {
			Intent intent = new Intent(this, WelcomePageLogin.class);
			
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, AccountInfo.class);
			
			startActivity(intent);
		}
		
	}
}
