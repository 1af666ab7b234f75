/*
 * Calls a lift through the home server, then polls the server until the lift reaches the user's
 * floor, rings a bell and broadcasts the arrival. onCreate sends the call request on a background
 * thread and posts the result to the updateUI handler. Each poll message starts a new thread that
 * fetches the lift status and, in its finally block, queues the next poll one second later. The
 * count, the isServiceEnded flag and the bell player are shared by the handler, the worker threads
 * and onDestroy. Arrival, too many polls, a failed call or a bell error each end the service
 * through stopService.
 */
package com.talvotra.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.talvotra.account.Unit;
import com.talvotra.controller.R;
import com.talvotra.utils.NetworkUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * the liftservice is started by the function of calling the lift.
 * it periodly check if the wanted lift arrives.
 * if it arrives, play the lift sound.
 *
 */
public class CallliftService extends Service {
	private static final String classTag = "AlarmService";

	/**
	 * Set on arrival, on running out of polls or in onDestroy; it is checked before each poll
	 * starts and again before the next one is queued.
	 */
	private boolean isServiceEnded = false;
	private NetworkUtility mNetworkUtility;
	private boolean isClicked = true;
	public static ArrayList<HashMap<String, String>> securityStatusList = new ArrayList<HashMap<String, String>>();

	private MediaPlayer liftbell;

	/**
	 * Number of polls left: starting at 120, the 120th poll brings it to 0 and the service stops
	 * instead of queueing another one.
	 */
	private int count = 120;

	private static final int GET_CURRENT_MESSAGE = 1001;
	private static final int CANNOT_GET_MESSAGE = 2001;
	/**
	 * Messages run on the thread that created the service, so the network requests are moved onto
	 * new threads while Toast and stopService stay on the handler.
	 */
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_CURRENT_MESSAGE:
				System.out.println("isServiceEnded=" + isServiceEnded);
				if (!isServiceEnded)
					(new Thread(new Runnable() {
						@Override
						public void run() {
							// Decremented before the request, so a poll that fails still uses up
							// one of the attempts.
							count--;
							String statusreply = "";
							String serverHAIP = NetworkUtility
									.getHAServerInstance().getHAServerIP();
							String urlGetStatus = "https://"
									+ serverHAIP
									+ "/cloud/servlet/CarrotLiftServlet?action=getLiftStatus";
							statusreply = NetworkUtility.getHAServerInstance()
									.getTextDataByURLWithSessionIDAndAutoLogin(
											urlGetStatus, 30 * 1000, 30 * 1000);
							try {
								JSONObject jsonObject = new JSONObject(
										statusreply);
								JSONArray jsonarray = jsonObject
										.getJSONArray("liftlist");
								for (int i = 0; i < jsonarray.length(); i++) {
									JSONObject siteObj = jsonarray
											.getJSONObject(i);
									System.out.println(siteObj
											.getString("Arriving"
													+ Unit.floor + "F"));
									// The key is built from Unit.floor, so a floor of 5 reads
									// "Arriving5F"; any value containing "01" counts as arrival.
									if (siteObj.getString(
											"Arriving" + Unit.floor + "F")
											.contains("01")) {
										playLiftBell();
										Intent intent = new Intent(
												"com.talvotra.service.CallliftService.arrived");
										sendBroadcast(intent);
										System.out
												.println("send arrive broadcast");
										isServiceEnded = true;
										break;
									}

								}

							} catch (Exception e) {
								// A bad reply or a missing key is only logged; the finally block
								// still queues a retry.
								e.printStackTrace();
							} finally {
								if (!isServiceEnded) {
									// Each retry waits 1000 ms after the previous reply, so the
									// total wait also includes the request times.
									if (count > 0) {
										updateUI.sendMessageDelayed(updateUI
												.obtainMessage(GET_CURRENT_MESSAGE),
												1000);
									} else {
										stopService();
										isServiceEnded = true;
									}
								} else {
									// Clears any poll already queued, so no further status thread
									// starts after arrival.
									updateUI.removeMessages(GET_CURRENT_MESSAGE);
								}
							}
						}
					})).start();
				break;
			case CANNOT_GET_MESSAGE:
				Toast.makeText(getApplicationContext(), "Can not call lift.",
						Toast.LENGTH_SHORT).show();
				stopService();
				break;
			default:
				break;
			}
		}
	};

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		System.out.println("Strart Call Lift Service");
		liftbell = MediaPlayer.create(this, R.raw.liftsound);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Writes true under the "open" key in the default shared preferences, using commit so it
		// is written before the call request starts.
		prefs.edit().putBoolean(
				"com.talvotra.service.CallliftService.open", true).commit();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String result = "ERROR";
					String callliftreply = "";
					String serverHAIP = NetworkUtility.getHAServerInstance()
							.getHAServerIP();
					String urlservelet = "https://" + serverHAIP
							+ "/cloud/servlet/CarrotLiftServlet?action=calllift";

					callliftreply = NetworkUtility.getHAServerInstance()
							.getTextDataByURLWithSessionIDAndAutoLogin(
									urlservelet, 30 * 1000, 30 * 1000);
					JSONObject jsonObject = new JSONObject(callliftreply);
					result = jsonObject.getString("result");
					System.out.println("callliftreply=" + callliftreply);
					// Only a "success" result starts polling; any other result, or an exception,
					// shows the failure toast and stops the service.
					if (result.equals("success")) {
						updateUI.sendEmptyMessage(GET_CURRENT_MESSAGE);
					} else {
						updateUI.sendEmptyMessage(CANNOT_GET_MESSAGE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					updateUI.sendEmptyMessage(CANNOT_GET_MESSAGE);
				}
			}
		}).start();

	}

	private void playLiftBell() {
		try {
			// the service stops once the bell has rung
			liftbell.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopService();
				}
			});
			// When the bell is already sounding it is rewound rather than started again.
			if (liftbell.isPlaying()) {
				liftbell.seekTo(0);
			} else {
				liftbell.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			stopService();
		}
	}

	public void stopService()
	{   System.out.println("stop");
		stopSelf();
		
	}
	public void onDestroy() {
		Log.d("SmartHome", classTag + ": onDestroy()");
		isServiceEnded = true;
		// The player is released and cleared so that it is not used after the service is
		// destroyed.
		if (liftbell != null)
			liftbell.release();
		liftbell = null;
		// Drops a queued poll so that no new status thread starts after destruction.
		updateUI.removeMessages(GET_CURRENT_MESSAGE);
		super.onDestroy();
		System.out.println("stop service");
	}
}
