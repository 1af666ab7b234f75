// Stand-in for Google's old GCM client library (gcm.jar), whose service is shut down.
// register() answers as the Google service did: a registration broadcast with a new id.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	public static void onDestroy(Context context) {
		// the stand-in keeps no receiver or retry state to release
	}

	private GCMRegistrar() {
	}
}
