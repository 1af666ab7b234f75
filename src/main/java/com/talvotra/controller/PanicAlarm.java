/*
 * Long-pressing the panic button sends a trigger request to the server named by NetworkUtility on
 * a worker thread, then swaps the screen to an animated confirmation message. After 800 ms the
 * handler cancels the animation, opens the main page and closes this screen.
 */
package com.talvotra.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvotra.utils.NetworkUtility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

public class PanicAlarm extends BaseActivity {
	private static final String classTag="PanicAlarm";
	private Button sendmessage;
	protected Animation animation;
	
	/**
	 * The handler is created during construction on the main thread, so the view and activity
	 * calls for message 1001 run there; only the long-press path sends that message.
	 */
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				animation.cancel();
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing main page instance and drops the
				// activities above it instead of stacking a new one.
				startActivity(new Intent("com.talvotra.controller.action.MAIN_PAGE").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("SmartHome", "PanicAlarm: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panicalarm);
		
		status = (StatusBar) this.findViewById(R.id.statusBar);
		action = (ActionBar) this.findViewById(R.id.actionBar);

		sendmessage=(Button)this.findViewById(R.id.Button_message);
		sendmessage.setVisibility(View.INVISIBLE);
		
		animation = AnimationUtils.loadAnimation(PanicAlarm.this, R.anim.scale_action);
		final ImageButton panicBtn = (ImageButton) this.findViewById(R.id.panicButtonBig);
		final TextView press=(TextView)this.findViewById(R.id.press);
		panicBtn.setClickable(true);
		panicBtn.setLongClickable(true);
		
		panicBtn.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				// The request is blocking network I/O, so it runs off the main thread. Its reply
				// is ignored, so the screen moves on whether or not the trigger reached the
				// server.
				new Thread(new Runnable() { 
					@Override
					public void run() {
							String urlvalue ="https://" +NetworkUtility.getHAServerInstance().getHAServerIP()
									+ "/cloud/servlet/CarrotPanicServlet?action=trigger";
						
							NetworkUtility.getHAServerInstance()
										.getTextDataByURLWithSessionIDAndAutoLogin(urlvalue, NetworkUtility.CONNECTION_TIMEOUT,
												NetworkUtility.READ_TIMEOUT);
				}
				}).start();
				
				// goHome is inherited from BaseActivity and is set before this screen leaves.
				goHome=true;
				panicBtn.setVisibility(View.INVISIBLE);
				press.setText("Send Panic Alarm Message");
				sendmessage.setVisibility(View.VISIBLE);
				
				sendmessage.startAnimation(animation);
				// return to the main page once the animation has played
				updateUI.sendEmptyMessageDelayed(1001, 800);
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
	}
	
}
