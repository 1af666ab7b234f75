/*
 * Collects a server address, display name, email and password, logs in to the server on a
 * background thread and, on success, syncs the unit database, downloads menu and tool icons,
 * stores the account locally and opens the main page. Control runs from onCreate or the login
 * button into login(). Its worker thread calls the server through NetworkUtility, then
 * downloadCoverflowImage and extractImage, and finally switches to the UI thread to save the
 * account, register for push messages and call completeWelcomePage. Worker threads report failure
 * by setting failReason and posting message 1001 to the updateUI handler. The static iconName
 * holds a colon-separated list of downloaded file names that every download helper reads and
 * extends, so files already fetched are skipped. A separate flow asks the server to send the
 * mobile password to the entered email.
 */
package com.talvotra.controller;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvotra.account.Unit;
import com.talvotra.config.ProjectSettingsInterface;
import com.talvotra.service.VideoDoorPhoneService;
import com.talvotra.unit.Account;
import com.talvotra.unit.AccountDB;
import com.talvotra.utils.DatabaseUploadAndDownloadUtility;
import com.talvotra.utils.NetworkUtility;
import com.talvotra.utils.Utility;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * After the registration is successful, this class welcomes the next step
 */
public class WelcomePageLogin extends BaseActivity {
	/**
	 * Message codes that updateUI handles for the password-retrieval outcome; login failures use
	 * the literal code 1001 instead.
	 */
	private static final int MESSAGE_GET_PASSWORD_SUCCESS = 2001;
	private static final int MESSAGE_GET_PASSWORD_FAIL = 3001;
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private EditText field_serverIP;
	private EditText field_displayname;
	private EditText field_email;
	private EditText field_password;
	private Button back;
	private ImageView mail;
	/**
	 * Written by the login worker thread and read inside the runOnUiThread runnable, which is why
	 * it is a field rather than a local.
	 */
	private boolean downloadresult = false;

	private static final String classTag = "WelcomePageLogin";
	/**
	 * Rebuilt by downloadCoverflowImage from the "mainmenu" array; each map holds "id", an
	 * optional "nextmenu" JSON string and the "zh-hant", "zh-hans" and "en" labels.
	 */
	public static ArrayList<HashMap<String, Object>> mainMenuList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Colon-separated file names, e.g. "" grows to ":a.png:b.png", which splits into "", "a.png"
	 * and "b.png"; loaded from and saved to the "icon_name" preference during login.
	 */
	public static String iconName = "";
	/**
	 * Screen mode taken from the "action" extra: "login", "add", a string containing "edit" with
	 * the account id appended (e.g. "edit12"), or "FirstTime" when the extra is absent.
	 */
	private String intentExtra = null;
	/**
	 * Created only when null by login(); the 1001 handler dismisses it and sets it back to null so
	 * the next attempt shows a fresh dialog.
	 */
	private ProgressDialog pd = null;
	public String firmwareInfo = "";
	/**
	 * Set on a worker thread just before message 1001 is posted, so the handler's toast shows the
	 * latest reason.
	 */
	private String failReason = "";

	public static String name, email;
	ConnectionDetector cd;
	AsyncTask<Void, Void, Void> mRegisterTask;

	AlertDialogManager alert = new AlertDialogManager();

	/**
	 * Comes from the "account_id" extra, or from the newly inserted Account, and is saved as
	 * "current_account_id" by completeWelcomePage.
	 */
	int account_id = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("SmartHome", "WelcomePageLogin: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_page_login);

		field_serverIP = (EditText) findViewById(R.id.welcome_login_serverIP_textfield);
		field_displayname = (EditText) findViewById(R.id.welcome_login_displayname_textfield);
		field_email = (EditText) findViewById(R.id.welcome_login_username_textfield);
		field_password = (EditText) findViewById(R.id.welcome_login_password_textfield);
		// Hints reuse the label strings with any colons removed.
		field_serverIP.setHint(getString(R.string.welcome_login_serverIP)
				.replace(":", ""));
		field_displayname.setHint(getString(R.string.welcome_login_displayname).replace(":", ""));
		field_email.setHint(getString(R.string.welcome_login_username)
				.replace(":", ""));
		field_password.setHint(getString(R.string.welcome_login_password)
				.replace(":", ""));
		field_serverIP.setText("cloud.example");
		mail = (ImageView) findViewById(R.id.welcome_login_trace);
		ProjectSettingsInterface appContext = (ProjectSettingsInterface) getAppContext();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Intent intent = getIntent();

		intentExtra = intent.getStringExtra("action");
		if (intentExtra == null) {
			intentExtra = "FirstTime";
		}
		// Always true here because of the default above; the branches pick how the fields are
		// prefilled.
		if (intentExtra != null) {
			// In login mode the "loginArray" extra must hold server, display name, email and
			// password in that order, and the login starts at once without user input.
			if (intentExtra.equals("login")) {
				ArrayList<String> list = intent.getStringArrayListExtra("loginArray");
				account_id = intent.getIntExtra("account_id", 0);
				field_serverIP.setText(list.get(0));
				field_displayname.setText(list.get(1));
				field_email.setText(list.get(2));
				field_password.setText(list.get(3));
				login();
			} else if (intentExtra.equals("add")) {
				field_email.setText("");
				field_password.setText("");
				field_displayname.setText("");
			} else if (intentExtra.contains("edit")) {
				ArrayList<String> list = intent.getStringArrayListExtra("editArray");
				account_id = intent.getIntExtra("account_id", 0);
				field_serverIP.setText(list.get(0));
				field_displayname.setText(list.get(1));
				field_email.setText(list.get(2));
				field_password.setText(list.get(3));
			}
		}
	}

	public void onBackClick(View view) {
	}

	public void onNextClick(View view) {

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Opens AccountInfo only once "first_time_use" has been set to false, which
	 * completeWelcomePage does after a successful login.
	 */
	public void onBackClick1(View view) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean accountexist = !prefs.getBoolean("first_time_use", true);
		if (accountexist) {
			Intent intent0 = new Intent(this, AccountInfo.class);
			startActivity(intent0);
		}
	}

	public void onLoginClick(View view) {
		System.out.println("click login");
		login();
	}

	public void onMailClick(View view) {
		// Both email and server are needed to build the password request, so an empty one shows a
		// toast instead of the confirmation dialog.
		if (field_email.getText().toString().isEmpty() || field_serverIP.getText().toString().isEmpty()) {
			Toast toast = Toast.makeText(getApplicationContext(),
					R.string.account_mobile_get_mobile_password_fail_inputemail,
					Toast.LENGTH_LONG);
			toast.show();
		} else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.account_mobile_get_mobile_password_content);
			dialogBuilder.setMessage(field_email.getText().toString());
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// The request does network I/O, so it runs on its own thread; results
							// come back through updateUI.
							Thread t= new Thread(new Runnable(){
								public void run(){
									retrieveMobilePassword();
								}	
							});
							t.start();
						}
					});
			dialogBuilder.setNegativeButton(R.string.button_cancel, 
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog,int id) {
										dialog.dismiss();
									}
								});
			AlertDialog dialog = dialogBuilder.show();
	        // Centers the email address that the dialog shows as its message.
	        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
	        messageText.setGravity(Gravity.CENTER);
		}
	}
	
	
	/**
	 * Builds the getpassword URL with the email URL-encoded as UTF-8 and parses the reply as JSON.
	 * Only "result":"success" sets status to 1; a "fail" result, any other result, or an exception
	 * leaves status 0, so exactly one of the two messages is posted. For an unrecognised result
	 * the reason stays "".
	 */
	private void retrieveMobilePassword(){
		int status = 0;
		String reason = "";
		try{
			String url = "https://" + field_serverIP.getText().toString() +
							"/cloud/servlet/LoginServlet?action=getpassword&email="
							+ URLEncoder.encode(field_email.getText().toString(), "UTF-8");
			String reply = NetworkUtility.getHAServerInstance().
						getTextDataByURLWithSessionIDAndAutoLogin(url, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
			JSONObject json = new JSONObject(reply);
			if(json.getString("result").equals("success")){
				updateUI.sendEmptyMessage(MESSAGE_GET_PASSWORD_SUCCESS);
				status = 1;
			}
			else if(json.getString("result").equals("fail")){
				reason = json.getString("reason");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// updateUI compares the message object with this literal to choose the network-error
			// text instead of the generic failure text.
			reason = "lost network";
		}
		
		if(status == 0){
			Message msg = Message.obtain();
			msg.obj = reason;
			msg.what = MESSAGE_GET_PASSWORD_FAIL;
			updateUI.sendMessage(msg);
		}
	}

	//check uniquename
	boolean isUniqueusername(String name){
		boolean uniqueuser = true;
		AccountDB accountdb = AccountDB.getInstance();
    	
		ArrayList<String> namelist  = accountdb.getaccountnamelist();
		// The scan runs only when more than one account name exists or the mode is "add", so
		// editing the only account keeps its own name and returns true; otherwise the first exact
		// match returns false.
		if(namelist.size()>1 || intentExtra.equals("add")){
			for(int i = 0; i < namelist.size(); i++) {
				String accountName = namelist.get(i).toString();
				if(name.equals(accountName) ){
					uniqueuser = false;
					return uniqueuser;
				}
			}
		}	
		return uniqueuser;
	}
	
	/**
	 * Needs connectivity plus non-empty server, password and display name (email may be empty),
	 * shows the progress dialog once, and then does every network step on a new thread.
	 */
	private void login() {
		System.out.println("iconName-" + iconName);
		if (!isOnline()) {
			Toast.makeText(getBaseContext(),
					getString(R.string.welcome_login_network_not_found_5mid),
					Toast.LENGTH_LONG).show();
		} else {
			final String serverIP = field_serverIP.getText().toString();
			final String email = field_email.getText().toString();
			final String password = field_password.getText().toString();
			final String displayname = field_displayname.getText().toString();
			if (!serverIP.equals("") && !password.equals("") && !displayname.equals("")) {
				if (pd == null)
					pd = ProgressDialog.show(this,
							getString(R.string.wait_for_server),
							getString(R.string.Load), true, false);
				new Thread(new Runnable() {
						public void run() {
							// The firmware type from the application context is sent along with
							// the credentials.
							ProjectSettingsInterface pi = (ProjectSettingsInterface) getAppContext();
							String apptype = pi.getFirmwareType();
							boolean loginResult = NetworkUtility.getHAServerInstance().loginHAServer(
									WelcomePageLogin.this, serverIP, email, password,apptype);
							if (loginResult) {
								// iconName is reloaded from preferences so icons fetched on
								// earlier logins are not downloaded again.
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WelcomePageLogin.this);
								// login success:
								// check & download firmware info
								iconName = prefs.getString("icon_name", "");
								System.out.println("iconName-" + iconName);
								String serverHAIP = NetworkUtility.getHAServerInstance().getHAServerIP();
								String firmwareinfourl = "https://" + serverHAIP + "/cloud/servlet/DeploymentServlet?action=checkiscloud";

								String inforeply = NetworkUtility.getHAServerInstance().
										getTextDataByURLWithSessionIDAndAutoLogin(firmwareinfourl, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
								// Classifies the server by the reply text: containing "success"
								// gives "cloud", containing "UnKnown Action" gives "unknown", and
								// anything else, including a null reply, gives "project".
								if (inforeply != null && inforeply.contains("success")) {
									prefs.edit().putString("firmware_info", "cloud").commit();
								} else if (inforeply != null && inforeply.contains("UnKnown Action")) {
									prefs.edit().putString("firmware_info", "unknown").commit();
								} else {
									prefs.edit().putString("firmware_info", "project").commit();
								}
	
								// getDB becomes true only for a reply containing "success": when
								// the server timestamp equals the stored "modify_time" no download
								// is needed, otherwise the database is downloaded and the new time
								// is stored only if that worked, so a failed download is retried
								// on the next login. A null or other reply, or a parse error,
								// leaves getDB false.
								boolean getDB = false;
								String modifyTimeStamp = prefs.getString("modify_time", "");
								String dbModifiedTimeUrl = "https://" + serverHAIP + "/cloud/servlet/CarrotUnitServlet?action=getdbmodtime";
								String reply = NetworkUtility.getHAServerInstance().
										getTextDataByURLWithSessionIDAndAutoLogin(dbModifiedTimeUrl, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
								try {
									if (reply != null) {
										if (reply.contains("success")) {									// if it is cloud
											JSONObject json = new JSONObject(reply);
											String getTime = json.getString("timestamp");
											if (!modifyTimeStamp.equals(getTime)) {									//not equal
												getDB = DatabaseUploadAndDownloadUtility.downloadDB();
												if (getDB)
													prefs.edit().putString("modify_time", getTime).commit();
											} else {																// equal
												getDB = true;
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								if(getDB){
									// Credentials are saved only after the database is in sync.
									prefs.edit().putString("login_server_ip", serverIP).commit();
									prefs.edit().putString("login_email", email).commit();
									prefs.edit().putString("login_displayname", displayname).commit();
									prefs.edit().putString("login_password", password).commit();
									// An icon list longer than 30000 characters is dropped, so
									// every image is treated as missing and downloaded again.
									if (iconName.length() > 30000)
										iconName = "";
									downloadresult = downloadCoverflowImage();
									// The updated list is saved even when some download failed,
									// keeping the names of the files that did arrive.
									prefs.edit().putString("icon_name", iconName).commit();
	
									runOnUiThread(new Runnable() {
										public void run() {
											if (downloadresult) {
												AccountDB accountdb = AccountDB.getInstance();
												Intent intent = getIntent();
												// Re-derives the mode from the intent and its
												// default in the same way onCreate does.
												if(intentExtra == null)
													intentExtra = intent.getStringExtra("action");
												if(intentExtra == null)
													intentExtra = "FirstTime";
												// First use and "add" insert a new account and take
												// its id for "current_account_id".
												if(intentExtra.equals("FirstTime") || intentExtra.equals("add")) {
													Account account = new Account();
													account.setAccountIP(serverIP);
													account.setAccountdisplayname(displayname);
													account.setAccountemail(email);
													account.setAccountkey(password);
													accountdb.insertAccount(account);
													account_id = account.getAccountID();
												}
												else if(intentExtra.contains("edit")) {
													// Stripping "edit" leaves the id, e.g. "edit5"
													// becomes "5" and updateAccountByID(5, ...);
													// account_id itself keeps the value from the extra.
													intentExtra = intentExtra.replace("edit", "");
													accountdb.updateAccountByID(Integer.parseInt(intentExtra),serverIP, displayname, email, password);
												}
												if (pd != null)
													pd.dismiss();
												System.out.println("get account id=" + account_id);
												// Push registration starts before
												// completeWelcomePage finishes this activity.
												gcmNotification();
												completeWelcomePage();
											} else {
												// Already on the UI thread here, but it goes through
												// the same handler path so the toast and dialog
												// cleanup stay in one place.
												failReason = getString(R.string.download_icon_fail);
												updateUI.sendEmptyMessage(1001);
											}
										}
									});
								}
								else{
									failReason = getString(R.string.download_db_fail);
									updateUI.sendEmptyMessage(1001);
								}
							} else {
								failReason = getString(R.string.welcome_login_wrong_parameter);
								updateUI.sendEmptyMessage(1001);
							}
						}
					}).start();
			} else{
				Toast.makeText(getBaseContext(),
						getString(R.string.welcome_login_inputitem),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Complete Welcome page, start switch to corresponding mainPage
	 * 
	 */
	private void completeWelcomePage() {
		// Clears the first-use flag, records the current account, starts the door phone service,
		// then finishes this screen and opens the main page action from the application context
		// with FLAG_ACTIVITY_CLEAR_TOP.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean("first_time_use", false).commit();
		prefs.edit().putInt("current_account_id", account_id).commit();
		startService(new Intent(this, VideoDoorPhoneService.class));
		finish();
		ProjectSettingsInterface pi = (ProjectSettingsInterface) getAppContext();
		Intent intent = new Intent(pi.getMainPageAction());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Parses a JSON array of menus, recursing first into each "nextmenu" string, which is itself
	 * an array; a menu without one throws and the empty catch skips it. The file name is the text
	 * after the last "/", e.g. ".../icons/light.png" gives "light.png". Any other parse error ends
	 * the scan and only prints the trace.
	 */
	private void extractImage(String jsonReply){
		try {
			JSONArray menuArray = new JSONArray(jsonReply);
			for (int i = 0; i < menuArray.length(); i++) {
				JSONObject menu  = menuArray.getJSONObject(i);
				try{
					String nextmenujson = menu.getString("nextmenu");
					extractImage(nextmenujson);
				}catch(Exception e){
				}
				String imgurl = menu.getString("img");
				String imagename = imgurl.substring(imgurl.lastIndexOf("/") + 1, imgurl.length());
				// A failed download here posts 1001 but does not change the value
				// downloadCoverflowImage returns.
				if (!imgExisted(imagename)) {
					if (Utility.downloadFile(menu.getString("img"),new File(getFilesDir() + "/" + imagename)))
						iconName += ":" + imagename;
					else {
						failReason = getString(R.string.download_icon_fail);
						updateUI.sendEmptyMessage(1001);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Download all main menu image and save it at phone /files/ for further use
	 * 
	 * @return true success and false fail
	 */
	public boolean downloadCoverflowImage() {
		// Fetches the table of contents, stores the raw reply as "main_menu", rebuilds
		// mainMenuList, downloads each main-menu image plus nested menu images, then the tool
		// icons from the optional "image" object. Returns false when a main or tool icon download
		// fails or on any parse error, such as a null reply or a missing "id", "en" or "img" key.
		String url = "";
		boolean result = true;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String serverHAIP = NetworkUtility.getHAServerInstance().getHAServerIP();
		url = "https://" + serverHAIP + "/cloud/servlet/CarrotUnitServlet?action=gettoc";
		String reply = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(
						url, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
		extractImage(reply);
		System.out.println("reply" + reply);
		// Cleared before parsing, so a parse error leaves the list empty or holding only the
		// entries read so far.
		mainMenuList.clear();
		if (reply != null)
			prefs.edit().putString("main_menu", reply).commit();
		try {
			JSONObject json = new JSONObject(reply);
			JSONArray mainmenuArray = json.getJSONArray("mainmenu");

			JSONObject toolIcon = null;
			try {
				toolIcon = json.getJSONObject("image");
			} catch (Exception e) {
				System.out.println("uiImage=" + toolIcon);
			}

			for (int i = 0; i < mainmenuArray.length(); i++) {
				JSONObject mainmenu = mainmenuArray.getJSONObject(i);

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.clear();
				
				map.put("id", mainmenu.getString("id"));
				// "nextmenu" is optional; when it is present, its nested menu images are fetched
				// through extractImage.
				try{
					map.put("nextmenu", mainmenu.getString("nextmenu"));
					String nextmenuJson = mainmenu.getString("nextmenu");
					extractImage(nextmenuJson);
				}catch (Exception e) {					
				} 
				map.put("zh-hant", mainmenu.getString("zh-hant"));
				map.put("zh-hans", mainmenu.getString("zh-hans"));
				map.put("en", mainmenu.getString("en"));

				// The entry is added before its image is fetched, so a missing "img" key throws
				// after the menu is already listed.
				mainMenuList.add(map);
				String imgurl = mainmenu.getString("img");
				String imagename = imgurl.substring(imgurl.lastIndexOf("/") + 1,imgurl.length());
				if (!imgExisted(imagename)) {
					if (Utility.downloadFile(mainmenu.getString("img"),new File(getFilesDir() + "/" + imagename)))
						iconName += ":" + imagename;
					else {
						result = false;
						failReason = getString(R.string.download_icon_fail);
						updateUI.sendEmptyMessage(1001);
					}
				}
			}

			if (toolIcon != null) {
				if (!downloadToolIcon(toolIcon)) {
					result = false;
					failReason = getString(R.string.download_icon_fail);
					updateUI.sendEmptyMessage(1001);
				}
			}

		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Exact match against the split list; with an empty iconName the split gives a single "" and
	 * no real file name matches.
	 */
	public boolean imgExisted(String imgname) {
		boolean result = false;
		String[] nameArray = iconName.split(":");
		for (int i = 0; i < nameArray.length; i++) {
			if (nameArray[i].equals(imgname)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Looks up each fixed key in the icon object. A missing key throws JSONException, which is
	 * caught, and the key is skipped without failing; only a failed download makes the result
	 * false.
	 */
	public boolean downloadToolIcon(JSONObject iconJson) {
		boolean result = true;
		String[] iconArray = { "home", "back", "curtain_stop", "curtain_close",
				"seek_bright", "toggle_btn_off", "toggle_btn_off",
				"curtain_open", "settings_ir2", "settings_ir1",
				"toggle_btn_on", "bg", "seek_thumb", "noticeboard",
				"seek_dark", "noticeboardtitle", "noticeboardlist" };
		for (int i = 0; i < iconArray.length; i++) {
			try {
				String imgurl = iconJson.getString(iconArray[i]);
				String imagename = imgurl.substring(
						imgurl.lastIndexOf("/") + 1, imgurl.length());

				if (!imgExisted(imagename)) {
					if (Utility.downloadFile(imgurl,
							new File(getFilesDir() + "/" + imagename))) {
						iconName += ":" + imagename;
					} else {
						result = false;
						failReason = getString(R.string.download_icon_fail);
						updateUI.sendEmptyMessage(1001);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the part before "@" of the first account of type "com.google", or null when there is
	 * none; split always yields at least one element.
	 */
	public String getUsername() {
		AccountManager manager = AccountManager.get(this);
		android.accounts.Account[] accounts = manager
				.getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();

		for (android.accounts.Account account : accounts) {
			possibleEmails.add(account.name);
		}

		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
			String[] parts = possibleEmails.get(0).split("@");

			if (parts.length > 0 && parts[0] != null)
				return parts[0];
			else
				return null;
		} else
			return null;
	}

	/**
	 * Same lookup as getUsername, but returns the full account name.
	 */
	public String getEmail() {
		AccountManager manager = AccountManager.get(this);
		android.accounts.Account[] accounts = manager
				.getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();

		for (android.accounts.Account account : accounts) {
			possibleEmails.add(account.name);
		}

		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
			return possibleEmails.get(0);
		} else
			return null;
	}

	/**
	 * Runs only when the connection detector reports internet. It registers the message receiver,
	 * then either starts registration through GCMRegistrar when no "gcm_reg_id" is stored, or
	 * sends name, email, the stored id and Unit.userID to the server on an AsyncTask.
	 */
	public void gcmNotification() {
		cd = new ConnectionDetector(getApplicationContext());

		if (cd.isConnectingToInternet()) {
			name = getUsername();
			email = getEmail();
			registerReceiver(mHandleMessageReceiver, new IntentFilter(
					"com.androidhive.pushnotifications.DISPLAY_MESSAGE"));

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final String regId = prefs.getString("gcm_reg_id", "");
			if (regId.equals("")) {
				GCMRegistrar.register(this, SENDER_ID);
			} else {
				final WelcomePageLogin login = this;
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						// Register on our server
						// On server creates a new user
						ServerUtilities.register(login, name, email, regId,
								Unit.userID);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Cleared once done so onDestroy has nothing to cancel.
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}

	/**
	 * Wakes the screen briefly on each broadcast: the dim wake lock with ON_AFTER_RELEASE is
	 * released at once, so the screen stays on only for the usual timeout.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Carrot Cloud");
			wl.acquire();
			wl.release();
		}
	};
	/**
	 * Created on the main thread, so worker threads post here for every toast, dialog and
	 * progress-dialog change.
	 */
	Handler updateUI = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1001:
				Toast me = Toast.makeText(getApplicationContext(), failReason,Toast.LENGTH_LONG);
				me.show();
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				break;
			case MESSAGE_GET_PASSWORD_SUCCESS:
				AlertDialog.Builder successDialog = new AlertDialog.Builder(WelcomePageLogin.this);
				successDialog.setMessage(R.string.account_mobile_get_mobile_password_success);
				successDialog.setCancelable(false);
				successDialog.setPositiveButton(R.string.button_ok, 
							new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int id){
									dialog.dismiss();
								}
				});
				AlertDialog success = successDialog.create();
				success.show();
				break;
			case MESSAGE_GET_PASSWORD_FAIL:
				AlertDialog.Builder failDialog = new AlertDialog.Builder(WelcomePageLogin.this);
				failDialog.setTitle(R.string.account_mobile_get_mobile_password_fail);
				// Chooses the network-error text for the "lost network" reason and the generic
				// failure text for anything else.
				if(msg.obj == "lost network")
					failDialog.setMessage(R.string.account_mobile_get_mobile_password_net_exception);
				else
					failDialog.setMessage(R.string.account_mobile_get_mobile_password_fail_reason);
				failDialog.setCancelable(false);
				failDialog.setPositiveButton(R.string.button_ok, 
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int id){
								dialog.dismiss();
							}
				});
				AlertDialog fail = failDialog.create();
				fail.show();
				break;
			}
		};

	};
	/**
	 * unregisterReceiver throws IllegalArgumentException when gcmNotification never registered the
	 * receiver, e.g. after a failed login; the catch logs it so super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		// Cancel AsyncTask
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		try {
			// Unregister Broadcast Receiver
			unregisterReceiver(mHandleMessageReceiver);

			// Clear internal resources.
			GCMRegistrar.onDestroy(this);

		} catch (Exception e) {
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		super.onDestroy();
	}
}
