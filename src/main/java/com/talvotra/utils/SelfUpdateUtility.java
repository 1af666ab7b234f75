/*
 * Downloads the latest APK for this unit's firmware ID from the HA server and hands it to the
 * system package installer. updateFirmware shows a progress dialog, then does the work on a
 * background thread. isDownloading and BaseActivity.pictureFrame_enabled stay changed until that
 * thread ends, on success or failure.
 */
package com.talvotra.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.talvotra.account.Unit;
import com.talvotra.controller.BaseActivity;
import com.talvotra.controller.R;

public class SelfUpdateUtility {
	/**
	 * volatile so other threads see the worker thread's reset.
	 */
	static volatile boolean isDownloading = false;
	public static boolean isDownloading() {
		return isDownloading;
	}
	static boolean downloadFirmware(String filename, ProgressDialog pd) {
		boolean result = false;
		// The installer gets the same "temp.apk" name passed to the download, and only after a
		// successful download.
		if (Downloader.download(filename, "temp.apk", pd)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/" + "temp.apk"),
					"application/vnd.android.package-archive");
			// NEW_TASK is required when starting an activity from the application context rather
			// than from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			BaseActivity.getAppContext().startActivity(intent);
			result = true;
		}
		return result;
	}
	
	/**
	 * synchronized covers only the setup, so the lock is released before the download thread
	 * finishes.
	 */
	public static synchronized void updateFirmware(final Activity act) {
		 
		isDownloading = true;
		BaseActivity.pictureFrame_enabled = false;
		
		// prepare a progress dialog
		final ProgressDialog downloadFirmwareProgressDialog = new ProgressDialog(act);
		downloadFirmwareProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadFirmwareProgressDialog.setMessage(act.getString(R.string.welcome_login_downloading_new_firmware));
		downloadFirmwareProgressDialog.setTitle(act.getString(R.string.welcome_login_find_new_firmware) + " : " + Unit.firmwareid);
		downloadFirmwareProgressDialog.setCancelable(false);
		downloadFirmwareProgressDialog.setProgress(0);
		downloadFirmwareProgressDialog.setMax(100);
		downloadFirmwareProgressDialog.show();

		Thread update = new Thread(new Runnable() {
			@Override
			public void run() {
				// Saves the prior wake-lock state so that it is restored afterwards rather than
				// forced off.
				boolean tmpscreenLock = BaseActivity.isWakeLockAcquired;
				BaseActivity.screenLock(true);
				
				boolean downloadSuccess = false;
				NetworkUtility hs = NetworkUtility.getHAServerInstance();

				String server = "https://"  + hs.getHAServerIP() + "/ftp/repo/" + Unit.firmwareid + "/latest.apk";
				downloadSuccess = SelfUpdateUtility.downloadFirmware(server, downloadFirmwareProgressDialog);
				// dismiss the progress dialog
				if (downloadFirmwareProgressDialog.isShowing()) {
					// A finishing activity's window may already be gone, so the dialog is left
					// alone then.
					if (!act.isFinishing()) {
						downloadFirmwareProgressDialog.dismiss();
					}
				}
				
				BaseActivity.screenLock(tmpscreenLock);
				
				if (!downloadSuccess) {
					// A Toast must be shown on the UI thread.
					act.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(act.getBaseContext(), "Download New Firmware Fail", Toast.LENGTH_LONG).show();
						}
					});
				}
				isDownloading = false;
				BaseActivity.pictureFrame_enabled = true;
			}
		});
		update.start();
	
	}
}
