/*
 * Downloads a URL into a file on external storage. While the transfer runs, the data goes to a
 * temporary file named with a leading underscore, and that file is renamed to the final name once
 * the transfer completes. Progress can be reported to an optional ProgressDialog. HTTPS
 * connections use the socket factory and hostname verifier of NetworkUtility's server instance.
 */
package com.talvotra.utils;

import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class Downloader {

	private static final String classTag = "Downloader";

	public static boolean download(String strURL, String saveFilename, ProgressDialog pd) {
		//if something wrong, return false

		Log.v("SmartHome", "Downloader: download() @ "+strURL+" --> "+saveFilename);

		File file = new File(Environment.getExternalStorageDirectory(), saveFilename);
		file.delete();

		// The target was just deleted, so this branch returns true only when deletion failed.
		if(file.exists()) {
			Log.e("SmartHome", "Downloader: already exist");
			return true;
		}
		else {
			File f = new File(Environment.getExternalStorageDirectory(), "_"+saveFilename);
			// An existing temporary file is taken to mean a download is already in progress. The
			// method returns false and leaves that file alone.
			if(f.exists()) {
				Log.e("SmartHome", "Downloader: downloading");
				return false;
			}

			URL url;
			URLConnection con = null;
			InputStream is = null;
			FileOutputStream fileOutput = null;
			try {
				url = new URL(strURL);
				con = url.openConnection();
				if(con instanceof HttpsURLConnection) {
					((HttpsURLConnection)con).setSSLSocketFactory(NetworkUtility.getHAServerInstance().getSSLSocketFactory());
					((HttpsURLConnection)con).setHostnameVerifier( NetworkUtility.getHAServerInstance().getAllHostsValid() );
				}

				is  = con.getInputStream();

				//get Total length for progressdialog
				int cl = con.getContentLength();

				fileOutput = new FileOutputStream(f);

				byte[] buff = new byte[4096];
				int readByte = 0;
				int totalLen = 0;

				while ((readByte = is.read(buff)) > 0) {
					fileOutput.write(buff,0,readByte);
					totalLen+=readByte;
					if(pd!=null)
						pd.setProgress((int) ((1.0 * totalLen / cl)*100.0));
				}
				fileOutput.flush();
				fileOutput.close();
				is.close();

			} catch (Exception e) {
				Log.e("SmartHome", classTag + e.toString(), e);
				// Removing the partial temporary file keeps later calls from treating it as a
				// download in progress.
				f.delete();
				return false;
			} finally {
				try {
					if(fileOutput!=null) fileOutput.close();
					if(is!=null) is.close();
				} catch (Exception e) {
				}
				if(con!=null) {
					if(con instanceof HttpsURLConnection) {
						((HttpsURLConnection)con).disconnect();
					} else if(con instanceof HttpURLConnection) {
						((HttpURLConnection)con).disconnect(); 
					}
				}
			}
			// true is returned whatever the rename's outcome.
			f.renameTo(new File(Environment.getExternalStorageDirectory(), saveFilename));
			return true;
		}
	}
}
