/*
 * Overrides the service lookup so GCM intents always go to one fixed controller service class,
 * logging the default name it replaces.
 */
package com.talvotra.receiver;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		String name = super.getGCMIntentServiceClassName(context);
		System.out.println("!!!!!!!!!!!!!!!!!!!!!!Name = " + name);
		return "com.talvotra.controller.GCMIntentService";
	}
}
