/*
 * Runs a disarm countdown screen. On creation it fetches the grace period from the home server on
 * a worker thread, then posts message 1001 to its handler, which builds a CountDownTimer that
 * beeps every second and loops the alarm sound once it reaches zero. Keypad presses build a code
 * that checkAlarmCode sends to the server: success cancels the timer, sets the shared goHome flag
 * and returns to the main page, while failure clears the code. onPause cancels the timer and
 * releases both players and the receiver; onResume recreates them and restarts the countdown from
 * the seconds left, so the two calls must stay paired.
 */
package com.talvotra.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvotra.utils.NetworkUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmDisarm extends BaseActivity{
	
	private final static String		classTag	= "Alarm Disarm";

	private String disarmCode	=  "";
	/**
	 * Seconds of countdown left. onCreate sets 30, a successful server reply replaces it, and each
	 * tick overwrites it so a restarted timer resumes from the remaining time.
	 */
	private int mDisarmTime = 20;
	private CountDownTimer countDownTimer = null;
	/**
	 * Static and volatile so code outside this activity can read it from any thread; it is true
	 * from onCreate until onStop.
	 */
	public static volatile boolean isAlarmDisarmMode = false;	
	private MediaPlayer Timer_countdown;
	private MediaPlayer Timer_alarm;
	TextView myCountdownTextView;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.v("SmartHome", "Alarm Disarm: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_disarm);
		isAlarmDisarmMode = true;
		mDisarmTime = 30;
		
		myCountdownTextView = (TextView) findViewById(R.id.disarm_countdown);
		setDisarmtime();
		
	}
	
	void setDisarmtime(){
		Thread getTime = new Thread(new Runnable(){
			public void run(){
				
				System.out.println("set time");
				String url_gettimeout = "https://"+NetworkUtility.getHAServerInstance().getHAServerIP()
						+ "/cloud/servlet/CarrotSecurityServlet?action=gettimeout";
				System.out.println("url_gettimeout="+url_gettimeout);
				String reply = NetworkUtility.getHAServerInstance().
						getTextDataByURLWithSessionIDAndAutoLogin(url_gettimeout, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
				System.out.println("reply="+reply);
				if(reply != null){
					try {
						JSONObject json = new JSONObject(reply);

						String result = json.getString("result");
						
						if(result.equals("success")){
							mDisarmTime = Integer.parseInt(json.getString("disarmgraceperiod"));
						}
						
						
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// Sent on every path, including a null reply or a parse failure, so the countdown
				// starts with the 30-second default when the server gives no usable value.
				updateUI.sendEmptyMessage(1001);
			}
		});
		getTime.start();
	}
	
	/**
	 * This field hides BaseActivity's handler of the same name, so messages sent from this class
	 * land here, while the base class's own code keeps posting to its own handler.
	 */
	Handler updateUI = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1001:{
					// Example: a 30-second grace period gives a 30000 ms timer ticking once per
					// second; if paused with 12 seconds left, onResume rebuilds it as a 12000 ms
					// timer.
					countDownTimer = new CountDownTimer(mDisarmTime * 1000,1000) {
						
						@Override
						public void onTick(long millisUntilFinished) {
							mDisarmTime = (int) (millisUntilFinished/1000);
							// The format right-aligns the seconds in three columns, so 9 shows as
							// two spaces then 9.
							myCountdownTextView.setText(String.format("%3s", (millisUntilFinished/1000)+""));
							System.out.println((millisUntilFinished/1000));
							
							
							if(!AlarmDisarm.this.isFinishing()){
								Timer_countdown.start();
							}
						}
						
						@Override
						public void onFinish() {
							// alarm has been triggerred
							myCountdownTextView.setText(0+"");
							if(!AlarmDisarm.this.isFinishing()) {
								try {
									 // Timer_alarm is set to loop in onResume, so if it is already
									 // sounding it is rewound rather than started again.
									 if(Timer_alarm.isPlaying()){
										 Timer_alarm.seekTo(0);
									 }
									 else{
										 Timer_alarm.start();
									 }
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
					};
					// one made while paused is started by onResume
					if(running){
						countDownTimer.start();
					}
					break;
				}
			}
		}
	};
	
	
	/**
	 * Every button wired here must have a resource entry name whose text after the sixth character
	 * is a number. Values above 10 act as enter; others append that text to the code, but only
	 * while the code is shorter than 20 characters.
	 */
	public void disarm_btn(View v) 
	{
		String tmpString = getResources().getResourceEntryName(v.getId());
		Log.v("SmartHome", "Alarm Disarm: " + tmpString.substring(6));

		if(Integer.parseInt(tmpString.substring(6)) > 10){
			Log.v("SmartHome", "Alarm Disarm: Enter pressed");
			checkAlarmCode();
		}
		else if(disarmCode.length() < 20){
			disarmCode += tmpString.substring(6);
			
			EditText tmpET = (EditText) findViewById(R.id.pswdbox);
			tmpET.setText(disarmCode);
		}
	}
	private void checkAlarmCode(){
		
		Thread checkCode = new Thread(new Runnable(){
			public void run(){
				String url_disarm = "https://"+NetworkUtility.getHAServerInstance().getHAServerIP()
						+ "/cloud/servlet/CarrotSecurityServlet?action=disarm&disarmkey="+disarmCode;
				System.out.println("disarmurl="+url_disarm);
				String reply = NetworkUtility.getHAServerInstance().
						getTextDataByURLWithSessionIDAndAutoLogin(url_disarm, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
				System.out.println("Alarm Service reply="+reply);
				
				if(reply != null){
					try {
						JSONObject json = new JSONObject(reply);

						final String result = json.getString("result");
						runOnUiThread(new Runnable() {
							public void run() {
								if(result.equals("success")){
									if(countDownTimer != null){
										countDownTimer.cancel();
									}
									Toast.makeText(AlarmDisarm.this, "Alarm Disarmed!", Toast.LENGTH_SHORT).show();
									
									// goHome makes BaseActivity.onResume send any non-home
									// activity that is resumed later on to the main page.
									goHome = true;
									AlarmDisarm.this.startActivity(new Intent(
											"com.talvotra.controller.action.MAIN_PAGE").setFlags(
											Intent.FLAG_ACTIVITY_CLEAR_TOP));
									AlarmDisarm.this.finish();
									Timer_alarm.release();
									Timer_countdown.release();
								}
								else{
									Toast.makeText(AlarmDisarm.this, getString(R.string.alarm_disarmed_fail), Toast.LENGTH_LONG)
									.show();
									disarmCode = "";
									EditText tmpET = (EditText) findViewById(R.id.pswdbox);
									tmpET.setText(disarmCode);
								}
							}
						});
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		checkCode.start();
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		// Created again on each resume because onPause releases both players.
		Timer_countdown = MediaPlayer.create(this, R.raw.beep_countdown);
		Timer_alarm = MediaPlayer.create(this, R.raw.beep_alarm);
		// make Timer_alarm repeatable
		Timer_alarm.setLooping(true);
		// go on with the countdown that onPause cancelled
		if(countDownTimer != null){
			updateUI.sendEmptyMessage(1001);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talvotra.service.AlarmService.closealarm");
		// Paired with the unregisterReceiver in onPause. A closealarm broadcast received between
		// the two finishes the screen.
		registerReceiver(mIntentReceiver, filter);
	}

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("receive alarm broadcast");
			if(intent.getAction().equals("com.talvotra.service.AlarmService.closealarm")){
				AlarmDisarm.this.finish();
			}
		}
		
	};
	
	@Override
	public void onPause() {
		super.onPause();
		if(countDownTimer != null){
			countDownTimer.cancel();
		}
		Timer_countdown.release();
		Timer_alarm.release();
		unregisterReceiver(mIntentReceiver);
		Log.v("SmartHome", "Alarm Disarm: onPause");
	}
	
	@Override
	public void onStop() {

		super.onStop();
		Log.v("SmartHome", "Alarm Disarm: onStop");
		isAlarmDisarmMode = false;

	}

}
