/*
 * Runs as a started Android service that, while alive, listens for the CALL_OFF broadcast and
 * answers each one by starting a worker thread that writes two log lines.
 */
package com.talvotra.avconf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class NetworkService extends Service {
	private static final String TAG = "NetworkService";
	public static final String ACTION_CALLOFF = "com.ghitc.event.CALL_OFF";
	BroadcastReceiver myReceiver;

	CallOffThread myCallOffThread = null;

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(ACTION_CALLOFF);
		myReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "received action " + intent.getAction());
				// Null is tested before equals so an intent without an action is ignored instead
				// of throwing.
				if (intent.getAction() != null
						&& intent.getAction().equals(ACTION_CALLOFF)) {
					// Starts a new thread for each broadcast; the field keeps only the latest one.
					myCallOffThread = new CallOffThread();
					myCallOffThread.start();
				}
			}
		};
		this.registerReceiver(myReceiver, theFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering pairs with the registration in onCreate, so no broadcast reaches the
		// receiver after destruction.
		this.unregisterReceiver(myReceiver);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	private class CallOffThread extends Thread {
		@Override
		public void run() {
			Log.d(TAG, "OpenScreenActivity.notifyAnnunicomCallOff() start ");
			Log.d(TAG, "OpenScreenActivity.notifyAnnunicomCallOff() end ");
		}
	}
}
