/*
 * Handles the callbacks that the GCM base service dispatches. On registration it logs the id,
 * stores it in the default shared preferences under gcm_reg_id, and sends it to the server with
 * the static login name and email and the user id. A message passes its message extra to
 * CommonUtilities.displayMessage, and an error is only logged.
 */
package com.talvotra.controller;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.talvotra.account.Unit;

import static com.talvotra.controller.CommonUtilities.SENDER_ID;
import static com.talvotra.controller.CommonUtilities.TAG;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("gcm_reg_id", registrationId).commit();
		ServerUtilities.register(context, WelcomePageLogin.name, WelcomePageLogin.email,
				registrationId, Unit.userID);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		CommonUtilities.displayMessage(context, intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}
}
