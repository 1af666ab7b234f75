/*
 * Shows the help layout without a title bar and binds the inherited status and action bars and the
 * web view; nothing is loaded into the web view here.
 */
package com.talvotra.controller;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

public class HelpPage extends BaseActivity{
	WebView wv;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.helppage);

		status = (StatusBar)findViewById(R.id.help_status);
		action = (ActionBar)findViewById(R.id.help_action);
		wv = (WebView)findViewById(R.id.help_web);
	}
}
