// Stand-in for Google's old GCM client library (gcm.jar): dispatches registration and message intents.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	/**
	 * The sender ids are ignored in this stub, unlike the GCM library, which keeps them.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
			onMessage(this, intent);
		} else if (intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID) != null) {
			onRegistered(this, intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID));
		} else {
			onError(this, intent.getStringExtra(GCMConstants.EXTRA_ERROR));
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);
}
