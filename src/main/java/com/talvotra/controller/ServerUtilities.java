/*
 * Registers an id with the server by posting the id, name, email and user id as a UTF-8 form to
 * the register path of SERVER_URL.
 */
package com.talvotra.controller;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static com.talvotra.controller.CommonUtilities.SERVER_URL;
import static com.talvotra.controller.CommonUtilities.TAG;

public final class ServerUtilities {

	/**
	 * Register this account/device pair within the server.
	 */
	static boolean register(final Context context, String name, String email, final String regId, String userID) {
		Log.i(TAG, "registering device (regId = " + regId + ")");
		String body = "regId=" + encode(regId) + "&name=" + encode(name) + "&email=" + encode(email)
				+ "&userid=" + encode(userID);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(SERVER_URL + "/register").openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			conn.disconnect();
			// Only HTTP 200 counts as registered; any exception, including a failed connection, is
			// logged and yields false.
			return status == 200;
		} catch (Exception e) {
			Log.e(TAG, "Failed to register on server: " + e);
			return false;
		} finally {
			// Runs also after the disconnect above, on both the normal and the failing path.
			if (conn != null) conn.disconnect();
		}
	}

	private static String encode(String value) {
		try {
			// String.valueOf turns a null argument into the text null rather than failing; an
			// encoding error gives an empty value.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private ServerUtilities() {
	}
}
