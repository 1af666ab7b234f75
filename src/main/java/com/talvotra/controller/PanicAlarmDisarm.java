/*
 * Builds a numeric disarm code from a keypad of buttons and sends it to the server's panic reset
 * action on a worker thread. Every keypad button shares disarm_btn, which tells digits, clear and
 * enter apart by the button's resource entry name. A success result returns to the main page. Any
 * other result clears the code and shows a wrong-password toast.
 */
package com.talvotra.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talvotra.utils.NetworkUtility;

import org.json.JSONObject;

public class PanicAlarmDisarm extends BaseActivity {
	private static final String classTag="Alarm Disarm";
	private EditText pswdBox;
	private String disarmCode="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("SmartHome", "Alarm Disarm: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panicalarmdisarm);
		pswdBox=(EditText)findViewById(R.id.pswdbox);							
	}
	
	/**
	 * Each key's resource entry name must hold an integer from the seventh character on. A value
	 * below 10 appends that suffix text, 10 clears the code, and anything above 10 submits it. For
	 * example, a suffix of 7 turns code 12 into 127. Keys pressed once the code reaches 20
	 * characters are ignored.
	 */
	public void disarm_btn(View v){
		String tmpString=this.getResources().getResourceEntryName(v.getId());
		Log.v("SmartHome", "Alarm Disarm: "+tmpString.substring(6));
		if(Integer.parseInt(tmpString.substring(6))>10){
			Log.v("SmartHome", "Alarm Disarm: Enter pressed");
			checkAlarmCode();
		}
		else if (Integer.parseInt(tmpString.substring(6))==10){	
			disarmCode="";
			pswdBox.setText(disarmCode);
		}
		else if (disarmCode.length()<20){	
			disarmCode+=tmpString.substring(6);
			pswdBox.setText(disarmCode);
		}
	}
	
	private void checkAlarmCode(){
		new Thread(new Runnable() { 
			@Override
			public void run() {
					String urlvalue = "https://"
							+ NetworkUtility.getHAServerInstance().getHAServerIP()
							+ "/cloud/servlet/CarrotPanicServlet?action=reset&password="+disarmCode;
					String replyvalue = NetworkUtility.getHAServerInstance()
							.getTextDataByURLWithSessionIDAndAutoLogin(urlvalue, NetworkUtility.CONNECTION_TIMEOUT,
									NetworkUtility.READ_TIMEOUT);
					// A null reply, or one that fails to parse or has no result key, leaves the
					// code and screen unchanged.
					if (replyvalue != null) {
						try {
							JSONObject root = new JSONObject(replyvalue);
							String result = root.getString("result");
							if (result.equals("success")) {
								// This runnable runs on the worker thread, so the activity and
								// view changes are posted back to the main thread.
								runOnUiThread(new Runnable() { 
									@Override
									public void run() {
										goHome=true;
										startActivity(new Intent("com.talvotra.controller.action.MAIN_PAGE").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										finish();
									}
								});
							} else {
								runOnUiThread(new Runnable() { 
									@Override
									public void run() {
										disarmCode="";
										pswdBox.setText(disarmCode);
										Toast.makeText(PanicAlarmDisarm.this, R.string.panic_disarm_wrong_password, Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (Exception e) {							
							e.printStackTrace();
						}
					}
			}
			}).start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.v("SmartHome", "Alarm Disarm: onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.v("SmartHome", "Alarm Disarm: onStop");
	}
}
