/*
 * Fetches text from a server over HTTP or HTTPS and keeps a login session alive across calls.
 * Session calls go through getTextDataByURLWithSessionIDAndAutoLogin, which sends the stored
 * JSESSIONID cookie and captures any new one from Set-Cookie. When the reply is exactly the
 * not-logged-in phrase, it logs in again with the credentials from default shared preferences and
 * retries once. A successful login fills the static Unit fields from the JSON reply and remembers
 * the server address. The session ID, server address and TLS socket factory live on one lazily
 * created shared instance, and the session ID is read and written under a lock.
 */
package com.talvotra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.talvotra.account.Unit;
import com.talvotra.config.ProjectSettingsInterface;
import com.talvotra.controller.BaseActivity;
import com.talvotra.controller.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

// Singleton
public class NetworkUtility {
	/**
	 * Values are milliseconds as handed to URLConnection, so 600000 is ten minutes and 30000 is
	 * thirty seconds; each LONG variant currently equals its plain one.
	 */
	public static final int EVENT_READ_TIMEOUT = 600000;
	public static final int EVENT_CONNECTION_TIMEOUT = 600000;
	public static final int CONNECTION_TIMEOUT = 30000;
	public static final int CONNECTION_TIMEOUT_LONG = 30000;
	public static final int READ_TIMEOUT = 30000;
	public static final int READ_TIMEOUT_LONG = 30000;
	private Context mContext;
	private final static String classTag = "NetworkUtility";
    /**
     * Volatile so the double-checked creation in getHAServerInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile NetworkUtility haServerNetworkUtility = null;
    /**
     * Null means no session cookie is sent; the accessors below guard it with lock.
     */
    private String mSessionID = null;
    private Lock lock = new ReentrantLock();
    // Reply of the server when the session is not logged in
    private  String MAGIC_WORD_FOR_LOGIN = "Please Login First";
    
    // HostnameVerifier
    HostnameVerifier mAllHostsValid  = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
                return true;
        }
    };
    // Create a SSL connection to bypass certificate
    SSLSocketFactory mSSLSocketFactory ;
    
    /**
     * Read once when the instance is built, which needs BaseActivity's app context to exist
     * already; afterwards it changes only on a successful login or through setHAServerIP.
     */
    private String mHAServerIP  = PreferenceManager.getDefaultSharedPreferences(BaseActivity.getAppContext()).getString("login_server_ip", "255.255.255.255");

    // Constructor
    public NetworkUtility() {
    	
    	// will always accept any certificate
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
        }};
        // If either exception is caught, mSSLSocketFactory stays null.
        try {
                SSLContext sc = SSLContext.getInstance("SSL");

                sc.init(null, trustAllCerts, new java.security.SecureRandom());
                mSSLSocketFactory = sc.getSocketFactory();
        } catch (KeyManagementException e) {
                e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
        }
        
    }

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * building an instance.
     */
    public static NetworkUtility getHAServerInstance() {
            if (haServerNetworkUtility == null) {
                    synchronized (NetworkUtility.class) {
                            if (haServerNetworkUtility == null) {
                                    haServerNetworkUtility = new NetworkUtility();
                            }
                    }
            }
            return haServerNetworkUtility;
    }


	/**
	 * Uses the platform's default connection setup and sends no cookie. It returns one list
	 * element per response line, an empty list for an empty body, or null on any exception.
	 */
	public static List<String> getTextDataByURL(String url, int connectionTimeout,
			int readTimeout) {
		List<String> data = new ArrayList<String>();
		HttpURLConnection urlConnection = null;

		try {
			// create connection
			URL u = new URL(url);
			urlConnection = (HttpURLConnection) u.openConnection();
			urlConnection.setConnectTimeout(connectionTimeout);
			urlConnection.setReadTimeout(readTimeout);
			String temp;
			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			while ((temp = in.readLine()) != null) {
				data.add(temp);
			}

		} catch (Exception ex) {
			data = null;
			Log.e("SmartHome", "NetworkUtility: Connect update server Fail - " + ex.toString());

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}
	
	/**
	 * Returns the whole body as one string, or null on any exception, and reads and updates the
	 * shared session ID on the way.
	 */
	private String getTextDataByURLWithSessionID(String url, int connectionTimeout,
			int readTimeout) {
		String data = "";
		URLConnection urlConnection = null;
		// The regex blanks the email and key values before logging, so
		// "email=a%40b&key=x&apptype=y" is logged as "email=&key=&apptype=y".
		Log.i("SmartHome", "NetworkUtility : Call url: " + url.replaceAll("(email|key)=[^&]*", "$1="));
		try {
			// create connection
			URL u = new URL(url);
			urlConnection = u.openConnection();

			if (urlConnection instanceof HttpsURLConnection) { 
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(mSSLSocketFactory);
				((HttpsURLConnection) urlConnection).setHostnameVerifier(mAllHostsValid);
			}
			
			urlConnection.setConnectTimeout(connectionTimeout);
			urlConnection.setReadTimeout(readTimeout);
			
			//Get and set sessionID
			String sID = getSessionID();
			Log.i("SmartHome", "NetworkUtility : SessionID " + (sID == null ? "none" : "set"));
			// The cookie must be set here, before getHeaderField below, because reading a header
			// sends the request and request properties can no longer change.
			if(sID != null) urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + sID);
	
			String cookie = urlConnection.getHeaderField("Set-Cookie");
			if ( cookie != null )
			{
				// For "JSESSIONID=abc; Path=/" the text before ';' is "JSESSIONID=abc" and the
				// part after '=' is "abc"; a header with no ';' throws here, and the catch turns
				// that into a null reply.
				String sessionid = cookie.substring( 0, cookie.indexOf( ";" ) ).split("=")[1];
				if(sessionid != null) {
					Log.i("SmartHome", "NetworkUtility : Set SessionID");
					setSessionID(sessionid);
				}
			}			
			
			String temp;
			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			while ((temp = in.readLine()) != null) {
				// Lines are joined with no separator, so a body of "a" and "b" on two lines
				// becomes "ab".
				data += temp;
			}
			Log.i("SmartHome", "NetworkUtilityReply: " + data);
		} catch (Exception ex) {
			data = null;
			Log.e("SmartHome", "NetworkUtility: Connect server Fail - " + ex.toString());
			ex.printStackTrace();
		} finally {
			if (urlConnection != null) {
				// Release the connection
				if(urlConnection instanceof HttpsURLConnection) {
					((HttpsURLConnection) urlConnection).disconnect();
				}else if (urlConnection instanceof HttpURLConnection) {
					((HttpURLConnection) urlConnection).disconnect();
				}
			}
		}
		return data;
	}

	/**
	 * Only a reply equal to the whole phrase triggers a login. A failed login gives null, and the
	 * retry happens at most once, so a second phrase reply is returned as it is.
	 */
	public String getTextDataByURLWithSessionIDAndAutoLogin(String url, int connectionTimeout, int readTimeout) {
		String data = getTextDataByURLWithSessionID( url, connectionTimeout, readTimeout);
		boolean loginSuccess = false;
		if (data != null) { 
	        if(data.equals(MAGIC_WORD_FOR_LOGIN)) {
				// Stored credentials fall back to a fixed default string when the keys are absent.
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseActivity.getAppContext());
				String email = sharedPreferences.getString("login_email", "Reserved for Cypress 1948");
				String p  = sharedPreferences.getString("login_password", "Reserved for Cypress 1948");
				// Requires the application context object to implement ProjectSettingsInterface,
				// or the cast throws.
				ProjectSettingsInterface pi = (ProjectSettingsInterface) BaseActivity.getAppContext();
				String apptype = pi.getFirmwareType();
				// Try Login Again
				Log.i("SmartHome", "NetworkUtility :Try Login to " + mHAServerIP + " with email: " + email);
				// A null context means no outdated-version dialog can be shown from this
				// background path.
				loginSuccess = loginHAServer(null, mHAServerIP, email, p, apptype);
				if(loginSuccess) data = getTextDataByURLWithSessionID( url, connectionTimeout, readTimeout);
				else data = null;
			}
		}
		return data;
	}
	
	/**
	 * Synchronized, so concurrent logins on this instance run one at a time.
	 */
	public synchronized boolean loginHAServer(Context context, String serverip, String email, String key, String apptype) {
		PackageManager mgr = BaseActivity.getAppContext().getPackageManager();
		String appversion = "";
		try {
			// If the package lookup fails, appversion stays empty and the login is still sent.
			appversion = Integer
					.toString(mgr.getPackageInfo(BaseActivity.getAppContext().getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Email and key are URL-encoded; apptype and appversion are appended as they are.
		String l = "https://" + serverip + "/cloud/servlet/LoginServlet?action=login&email=" + encodeParam(email)
				+ "&key=" + encodeParam(key) + "&apptype=" + apptype + "&appversion=" + appversion;

        // Clearing the session first means the login request carries no old cookie, and the new
        // session ID is taken from the login reply's Set-Cookie.
        mSessionID = null;
		boolean loginResult = false;
		String reply = getHAServerInstance().getTextDataByURLWithSessionID(l, NetworkUtility.CONNECTION_TIMEOUT,
				NetworkUtility.READ_TIMEOUT);
		
        // A reply that fails to parse, or a missing required field, ends in the catch, and the
        // method returns false.
        try {
			JSONObject json = new JSONObject(reply);
			String result = json.getString("result");
			if (result.equals("success")) {
				Unit.unitID = json.getString("unitid");
				Unit.floor = json.getString("floor");
				Unit.userID = json.getString("userid");
				Unit.groupID = json.getString("groupid");
				Unit.towerid = json.getString("towerid");
				Unit.unituniqueid = json.getString("unituniqueid");
				// optString yields an empty string when firmwareid is absent, while each getString
				// above throws into the catch instead.
				Unit.firmwareid = json.optString("firmwareid");
                // The address is stored only after a successful login, so later auto-logins target
                // the last server that accepted credentials.
                mHAServerIP = serverip;
				loginResult = true;
			} else if (result.equals("fail")) {
				String reason = json.getString("reason");
				// The dialog appears only for a caller that passed a context and only for the
				// reason "outdatedversion"; other failure reasons just return false.
				if (context != null && reason != null) {
					if (reason.equals("outdatedversion")) {
						alertDialog(context);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return loginResult;
	}

	// Encodes a query parameter value; null stays null so the URL reads "null" as before
	private static String encodeParam(String value) {
		// Null is returned unchanged, and string concatenation then writes "null"; otherwise "a
		// b@c" becomes "a+b%40c".
		if (value == null) return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}


	public String getHAServerIP() {
    	return mHAServerIP;
    }

    public void setHAServerIP(String iP) {
        this.mHAServerIP = iP;
    }
    
    
    
	/**
	 * Takes the lock so a read never interleaves with setSessionID from another thread.
	 */
	public String getSessionID() {
		String s = null;
        lock.lock();   // block until condition holds
        try {
                s = mSessionID;
        } finally {
                lock.unlock();
        }
		return s;
	}

	public void setSessionID(String sessionID) {
        lock.lock();   // block until condition holds
        try {
                mSessionID = sessionID;
        } finally {
                lock.unlock();
        }
	}
	
	public SSLSocketFactory getSSLSocketFactory() {
		return mSSLSocketFactory;
	}
	
	public HostnameVerifier getAllHostsValid() {
		return mAllHostsValid;
	}

    /**
     * The context must be an Activity; the dialog is built on its UI thread because login may run
     * on a worker thread.
     */
    private void alertDialog(final Context mContext) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
				LayoutInflater inflater = LayoutInflater.from(mContext);
				View layout1 = inflater.inflate(R.layout.alert, null);
				dialogBuilder.setView(layout1);
				// Not cancelable, the user has to pick a button
				dialogBuilder.setCancelable(false);
				// OK finishes the activity and opens the app's store listing.
				dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.talvotra.controller"));
						((Activity) mContext).finish();
						((Activity) mContext).startActivity(intent);
					}
				});
				// Cancel only closes the dialog and leaves the activity running.
				dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				dialogBuilder.create().show();
			}
		});
	}
}
