/*
 * Shows a local image file in a WebView with zoom controls, taking the file path from the
 * launching intent's imagepath extra.
 */
package com.talvotra.controller;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

public class OpenJPGFile extends BaseActivity{
	private String url;
	WebView wv;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after the content is set
		// throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.openjpgfile);
		
		status = (StatusBar)findViewById(R.id.noticeboardjpg_status);
		action = (ActionBar)findViewById(R.id.noticeboardjpg_action);

		wv = (WebView)findViewById(R.id.openimage_web);  
        wv.getSettings().setSupportZoom(true);  
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);
		url = getIntent().getStringExtra("imagepath");
        wv.loadUrl("file:///" + url);
        
	}
}
