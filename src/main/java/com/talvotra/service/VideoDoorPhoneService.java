/*
 * Runs a background service that long-polls a home automation server for door phone call events
 * and turns them into a call screen, a ringtone and app broadcasts. onCreate fetches the shared
 * NetworkUtility, registers a receiver, then starts a thread that loops until isServiceEnded is
 * true, reading one listen reply per pass and dispatching on the "action" field of its first JSON
 * element. A "ring" event stores the call's audio and video parameters in the static fields, opens
 * AVConferenceMode and starts a looping ringtone. The other handled actions stop the ringtone or
 * rebroadcast an intent. onDestroy sets the flag, releases the player and unregisters the
 * receiver.
 */
package com.talvotra.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.talvotra.controller.AVConferenceMode;
import com.talvotra.controller.AlarmDisarm;
import com.talvotra.controller.BaseActivity;
import com.talvotra.controller.SoundSelect;
import com.talvotra.utils.NetworkUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoDoorPhoneService extends Service 
{
	private static final String classTag = "VideoDoorPhoneService";
	
	/**
	 * Defaults that the poll thread replaces whenever a "ring" event carries audio or video data;
	 * being static, the latest values are shared across instances.
	 */
	public static String mAudioIP = "192.168.1.46";
	public static String mAudioPort = "3030";
	public static String mAudioKey = "keys9999";
	public static String mVideoRTSPURL = "rtsp://192.168.1.2:1852";

	private NetworkUtility mNetworkUtility;
	private MediaPlayer ringtone;
	
	/**
	 * Volatile so the poll thread sees the value onDestroy writes on another thread.
	 */
	private volatile boolean isServiceEnded = false;
	
	public IBinder onBind(Intent intent) {
		Log.d("SmartHome", classTag + ": onBind()");
		return null;
	}

	public void onCreate() {
		Log.d("SmartHome", classTag + ": onCreate()");
		try
		{
			mNetworkUtility = NetworkUtility.getHAServerInstance();
		}
		catch(Exception e)
		{
			// With no server instance the poll loop never runs a pass and the thread goes straight
			// to stopSelf.
			isServiceEnded = true;
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talvotra.intent.waitForPickupCall");
		filter.addAction("com.talvotra.intent.havePickupCall");
		filter.addAction("com.talvotra.intent.doorOpen");
		filter.addAction("com.talvotra.intent.stopRingTone");
		registerReceiver(mIntentReceiver, filter); 
		
		(new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				while(isServiceEnded == false)
				{
					Log.d("SmartHome", classTag + ": Poll HA Server for Call in Event");
					// The server IP is read again on every pass, so a changed address is used from
					// the next request; the event timeouts bound how long one listen call blocks.
					String strURL = "https://"+NetworkUtility.getHAServerInstance().getHAServerIP()+"/cloud/servlet/VDPServlet?action=listen&eventtype=VideoPhoneCallInEvent";
					String reply = mNetworkUtility.getTextDataByURLWithSessionIDAndAutoLogin(strURL, NetworkUtility.EVENT_CONNECTION_TIMEOUT, NetworkUtility.EVENT_READ_TIMEOUT);
					if(reply == null)
					{
						Log.e("VideoDoorPhoneService","No reply from Server");
						
						try
						{
							// Waits 5 seconds before polling again so an unreachable server is not
							// retried in a tight loop; an interrupt just ends the wait early.
							Thread.sleep(5000);
						}
						catch(Exception e)
						{}
						
						continue;
					}
					
					Log.d("SmartHome",classTag + ": Event Arrived");
					
					try 
					{
						JSONArray eventArray = new JSONArray(reply);
						// Only the first event of the array is handled; an empty array throws here
						// and is caught below.
						JSONObject event = eventArray.getJSONObject(0);
						String action = event.getString("action");
						Log.d("SmartHome",classTag + ": Action = " + action);
						
						if(action.equals("ring"))
						{
							JSONObject audioJsonObject = event.getJSONObject("audio");
							
							mAudioIP = audioJsonObject.getString("ip");
							mAudioPort = audioJsonObject.getString("port");
							mAudioKey = audioJsonObject.getString("key");
							
							Log.i("SmartHome", classTag+": mAudioIP = " + mAudioIP);
							Log.i("SmartHome", classTag+": mAudioPort = " + mAudioPort);
							Log.i("SmartHome", classTag+": mAudioKey received");
							
							boolean haveVideo = false;
							
							// Video is optional: a missing "video" object or "rtsppath" throws,
							// leaving haveVideo false and mVideoRTSPURL at its previous value.
							try
							{
								JSONObject videoJsonObject = event.getJSONObject("video");
								mVideoRTSPURL = videoJsonObject.getString("rtsppath");
								haveVideo = true;
								Log.i("SmartHome", classTag+": mVideoRTSPURL = " + mVideoRTSPURL);
							}
							catch(Exception e)
							{
								Log.i("SmartHome", classTag+": No Video");
							}
							
							//ignore incoming call when SH is in alarmdisarm mode
							Intent intent = new Intent(BaseActivity.getAppContext(), AVConferenceMode.class);
							if(haveVideo)
								intent.putExtra("Mode", AVConferenceMode.MODE_VIDEO_DOOR_PHONE);
							else
							{
								intent.putExtra("Mode", AVConferenceMode.MODE_CARE_TAKER_CALL_TENANT);
								intent.putExtra("AudioIP", mAudioIP);
								intent.putExtra("AudioPort", mAudioPort);
								intent.putExtra("AudioKey", mAudioKey);
							}
	
							if (!AlarmDisarm.isAlarmDisarmMode) 
							{
								// A Service has no activity task of its own, so starting an
								// activity from it needs NEW_TASK.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								VideoDoorPhoneService.this.startActivity(intent);
								VideoDoorPhoneService.this.startPlayRingTone();
							}
						}
						else if(action.equals("cancel"))
						{
							VideoDoorPhoneService.this.stopPlayRingTone();
							
							Intent intent = new Intent("com.talvotra.intent.cancelTalk");
							VideoDoorPhoneService.this.sendBroadcast(intent);
						}
						else if(action.equals("mute"))
						{
							VideoDoorPhoneService.this.stopPlayRingTone();
						}
						else if(action.equals("pickedup"))
						{
							Intent intent = new Intent("com.talvotra.intent.caretakerPickup");
							VideoDoorPhoneService.this.sendBroadcast(intent);
						}
						else if(action.equals("hangup"))
						{
							Intent intent = new Intent("com.talvotra.intent.hangup");
							VideoDoorPhoneService.this.sendBroadcast(intent);
						}
						
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}				
				}
					
				// Reached only once isServiceEnded has become true.
				VideoDoorPhoneService.this.stopSelf();
			}
		})).start();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("SmartHome", classTag + ": onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroy() {
		Log.d("SmartHome", classTag + ": onDestroy()");
		
		isServiceEnded = true;
		
		if(ringtone!=null)
			ringtone.release();
			
		unregisterReceiver(mIntentReceiver);
			
		super.onDestroy();
	}

	/**
	 * Synchronized because the poll thread and the receiver on the main thread both touch
	 * ringtone; any earlier player is released first so two ringtones never sound together, and
	 * create may return null, which is why it is checked.
	 */
	private synchronized void startPlayRingTone()
	{
		if(ringtone!=null)
			ringtone.release();
		ringtone = MediaPlayer.create(this, SoundSelect.getRingtoneID());
		try
		{
			if(ringtone!=null)
			{
				ringtone.setLooping(true);
				if(ringtone.isPlaying())
					ringtone.seekTo(0);
				else
					ringtone.start();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The player is stopped, released and set to null only if it is playing at the time of the
	 * call.
	 */
	private synchronized void stopPlayRingTone()
	{
		try
		{
			if(ringtone!=null)
			{
				if(ringtone.isPlaying())
				{
					ringtone.stop();
					ringtone.release();
					ringtone = null;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Both handled actions stop the ringtone, one when the call is picked up and one on an
			// explicit stop request.
			if (action.equals("com.talvotra.intent.havePickupCall")) 
			{
				Log.i("SmartHome",classTag + ": call is picked up, stop ring tone");
				VideoDoorPhoneService.this.stopPlayRingTone();
			}
			else if (action.equals("com.talvotra.intent.stopRingTone")) 
			{
				Log.i("SmartHome",classTag + ": INTENT_STOP_RINGTONE received");
				VideoDoorPhoneService.this.stopPlayRingTone();
			}
		}
	};

}
