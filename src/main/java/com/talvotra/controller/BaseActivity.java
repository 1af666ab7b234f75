/*
 * Shared base for the app's screens. On each resume it reads the engineering-mode preference,
 * routes to the main page when the static goHome flag is set, registers a lift-arrival receiver,
 * arms a 60-second idle timer and checks for newer firmware. Background threads and delayed
 * messages all report to the updateUI handler, which shows the upgrade prompt, launches
 * BlackScreen after idle time, refreshes the heap size, opens a panic screen or shows a
 * network-error toast. Touches and lift broadcasts reset lastTouchTime, the point the idle check
 * measures from. onPause removes the receiver and the pending idle and heap messages, so onResume
 * and onPause must stay paired.
 */
package com.talvotra.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.talvotra.account.Unit;
import com.talvotra.config.ProjectSettingsInterface;
import com.talvotra.unit.AccountDB;
import com.talvotra.unit.DB;
import com.talvotra.utils.NetworkUtility;
import com.talvotra.utils.SelfUpdateUtility;
import com.talvotra.utils.Utility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

import org.json.JSONObject;

/**
 * BaseActivity. It will be a super class inherited by all others.
 * 
 */
public class BaseActivity extends Activity {

	private final static String classTag = "BaseActivity";

	/**
	 * Message codes for updateUI; the firmware prompt is posted with the literal 4002 instead.
	 */
	private static final int BLACK_SCREEN = 2001;

	/** memory heap log */
	private static final int MEMORY_HEAP = 6001;
	private static final int PANIC_STATUS = 7001;
	private static final int NETWORK_CONNECTION_LOST = 9001;

	
	private  AlertDialog firmwareUpgradeDialog = null;

	/**
	 * Latest version code reported by the server; it keeps -1 until a version reply parses.
	 */
	int newVer = -1;
	int curVer;

	boolean isHome = false;
	/**
	 * Static so it carries across activities. It is set by onClickHome or a successful disarm, and
	 * cleared only by an activity whose isHome is true.
	 */
	static boolean goHome = false;
	static boolean restart = false;
	/**
	 * True between onResume and onPause. Subclasses and the idle check read it so that they act
	 * only while this screen is in front.
	 */
	boolean running = false;

	private String panicStatus = "";

	ActionBar action;

	// a global wakelock flag
	public static boolean isWakeLockAcquired = false;

	public static boolean isPassLoginState = false;

	StatusBar status;
	protected boolean isEngineeringMode = false;

	static PowerManager.WakeLock wl;
	/**
	 * Set from every onCreate; getAppContext and screenLock see null until some BaseActivity has
	 * been created.
	 */
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		DB.getInstance(getApplicationContext());
		AccountDB.getInstance(getApplicationContext());
	}

	@Override
	public void onResume() {

		super.onResume();
		running = true;
		

		isEngineeringMode = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("engineeringMode", false);
		
		if (null != status) {
			if (isEngineeringMode) {
				status.setHeapMemoryVisibility(View.VISIBLE);
				updateUI.sendEmptyMessage(MEMORY_HEAP);
			} else
				status.setHeapMemoryVisibility(View.INVISIBLE);
			
			
			status.setVisibility(View.VISIBLE);
			status.setTimeVisibility(View.GONE);
			status.setPanicBtnVisibility(View.VISIBLE);
		}

		// While goHome is set, a non-home activity starts the main page and finishes, so each
		// screen resumed from the stack drops out until the home screen clears the flag. If
		// restart is also set, the home screen relaunches itself as well.
		if (goHome) {
			// The application object must implement ProjectSettingsInterface, or this cast throws.
			ProjectSettingsInterface pi = (ProjectSettingsInterface) appContext;
			if (isHome) {
				goHome = false;
				if (restart) {
					restart = false;
					startActivity(new Intent(pi.getMainPageAction()));
					finish();
				}

			} else {
				startActivity(new Intent(pi.getMainPageAction()));
				finish();
			}
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talvotra.service.CallliftService.arrived");
		registerReceiver(mIntentReceiver, filter);

		/**
		 * A timer for auto-switching to the black screen
		 */
		System.out.println("");
		// Removing first keeps a single pending idle check even if onResume runs again without an
		// onPause in between.
		updateUI.removeMessages(BLACK_SCREEN);
		updateUI.sendEmptyMessageDelayed(BLACK_SCREEN, SCREEN_TIMEOUT);
		checkUpdate();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("SmartHome", "BaseActivity: onPause()");
		updateUI.removeMessages(MEMORY_HEAP);
		updateUI.removeMessages(BLACK_SCREEN);
		running = false;
		unregisterReceiver(mIntentReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (firmwareUpgradeDialog != null)
			firmwareUpgradeDialog.dismiss();
	}

	Handler updateUI = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Screen error handling
			if (isFinishing())
				return ;
					
			switch (msg.what) {
			/** new firmware checking */
			case 4002: {
				
				System.out.println("update here="+(SelfUpdateUtility.isDownloading()!= true));
				if (!SelfUpdateUtility.isDownloading())  //Only update once
				{	
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							BaseActivity.this);
					dialogBuilder.setTitle(R.string.firmware_upgrade_prompt_title); 
					dialogBuilder.setMessage(R.string.firmware_upgrade_prompt_message); 
					dialogBuilder.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									SelfUpdateUtility.updateFirmware(BaseActivity.this);
								}
							});

					dialogBuilder.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

					// Dismissing the previous dialog keeps at most one upgrade prompt on screen
					// when 4002 arrives again.
					if (firmwareUpgradeDialog != null)
						firmwareUpgradeDialog.dismiss();
					firmwareUpgradeDialog = dialogBuilder.create();
					firmwareUpgradeDialog.show();
				}
				break;
			}
			/**
			 * When the system is idle, show the black screen.
			 */
			case BLACK_SCREEN: {
				// Example: with the last touch 45 s ago, the check is re-posted for the remaining
				// 15 s. lastTouchTime starts at 0, so with no touch at all the first check finds
				// the screen idle.
				long idle = System.currentTimeMillis() - lastTouchTime;
				if (idle < SCREEN_TIMEOUT) {
					updateUI.sendEmptyMessageDelayed(BLACK_SCREEN, SCREEN_TIMEOUT - idle);
					break;
				}
				// pictureFrame_enabled is false while BlackScreen is showing, which stops that
				// screen from launching itself again. The check is re-armed only while this
				// activity is running.
				if (pictureFrame_enabled) {
					if (running)
						updateUI.sendEmptyMessageDelayed(BLACK_SCREEN,
								SCREEN_TIMEOUT);
					else
						Log.v("SmartHome", "BaseActivity: updateUI() @ BLACK_SCREEN ");
					startActivity(new Intent(BaseActivity.this,
							BlackScreen.class).setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				break;
			}
			/** show heap size */
			case MEMORY_HEAP: {
				// Re-posts itself every second until onPause removes it; only onResume in
				// engineering mode starts the chain.
				updateUI.sendMessageDelayed(
						updateUI.obtainMessage(MEMORY_HEAP), 1000);
				
				status.setHeapsize(Utility.logHeap());
				break;
			}
			/**
			 * PANIC_STATUS
			 */
			case PANIC_STATUS: {
				// Any status other than normal or alert opens nothing.
				if (panicStatus.equals("normal")) {
					startActivity(new Intent(BaseActivity.this,
							PanicAlarm.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				else if (panicStatus.equals("alert")) {
					startActivity(new Intent(BaseActivity.this,
							PanicAlarmDisarm.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				break;
			}
			case NETWORK_CONNECTION_LOST: {
				Toast.makeText(getApplicationContext(), "Network Error",
						Toast.LENGTH_SHORT).show();
				break;
			}
			}
		}
	};

	public void checkUpdate() {
		Log.v("SmartHome", "BaseActivity: checkUpdate()");

		PackageManager pkgMgr = getPackageManager();
		PackageInfo pkgInfo;
		String codeVersion = "";

		try {
			// If the package lookup fails, curVer becomes -1 and codeVersion stays empty.
			pkgInfo = pkgMgr.getPackageInfo(getPackageName(), 0);
			curVer = pkgInfo.versionCode;
			codeVersion = pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			curVer = -1;
			Log.e("SmartHome", "BaseActivity: " + e.toString());
		}

		/**
		 * Auto-update. We should prevent coming to this for login
		 * activity.
		 * 
		 */
		if (isPassLoginState) {
			System.out.println("codeVersion="+codeVersion);
			
			// A firmware id that differs from the installed version name prompts at once. A
			// matching id asks the server for a newer version code, and an empty id skips both.
			if (!Unit.firmwareid.equals("") && !(Unit.firmwareid.equals(codeVersion)))
				updateUI.sendEmptyMessage(4002);
			else if (!Unit.firmwareid.equals("")) {
				// Run in thread
				new Thread() {
					@Override
					public void run() {
						try {
							String url = "https://"+NetworkUtility.getHAServerInstance().getHAServerIP()
									+ "/ftp/repo/" + Unit.firmwareid+
									"/version.txt";
							String reply = NetworkUtility.getHAServerInstance().
									getTextDataByURLWithSessionIDAndAutoLogin(url, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
							if (reply != null) {
								// The reply is split at the first '=' only. For example,
								// "curVer=42" gives the key curVer and the value 42; with curVer
								// at 40, the prompt is then posted.
								String[] variable = reply.split("=", 2);
								if (variable[0].equals("curVer")) {
									newVer = Integer.parseInt(variable[1]);
								}
							}
							Log.i("SmartHome", "BaseActivity: Available version - "
									+ newVer);
							Log.i("SmartHome", "BaseActivity: Current version - "
									+ curVer);
							if (newVer > curVer) {
								updateUI.sendEmptyMessage(4002);
							}
						} catch (Exception e) {
							Log.e("SmartHome",
									"BaseActivity: Connect update server Fail - "
											+ e.toString());
						}
					}
				}.start();
			}
		}
	}
	// this flag is for updateUI when it's time to show the screensaver
	public static boolean pictureFrame_enabled = true;


	/**
	 * Acquires or releases a wake lock that keeps the screen on.
	 */
	public static void screenLock(boolean screenOn) {
		// The wake lock is built once from appContext and reused. The isHeld checks keep repeated
		// calls from acquiring or releasing it twice.
		if (screenOn) {
			if (wl == null) {
				// keep the screen bright
				PowerManager pm = (PowerManager) appContext
						.getSystemService(Context.POWER_SERVICE);
				// ON_AFTER_RELEASE keeps the screen on a little longer after release before the
				// normal timeout applies.
				wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, "WakeLock");
			}
			if (!wl.isHeld()) {
				wl.acquire();
				Log.w("SmartHome", "Set screen on");
			}
			isWakeLockAcquired = true;
		} else {
			if (wl != null && wl.isHeld()) {
				wl.release();
				Log.w("SmartHome", "Stop screen on");
			}
			isWakeLockAcquired = false;
		}
	}

	/**
	 * checking current network is online or not
	 */
	public boolean isOnline() {
		Log.v("SmartHome", "BaseActivity: isOnline()");
		boolean connected = false;
		ConnectivityManager conMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conMgr.getActiveNetworkInfo();
		// Online only when an active network exists and is both available and connected; otherwise
		// the network state is logged.
		if (network != null && network.isAvailable() && network.isConnected()) {
			connected = true;
		}
		if (!connected)
			Log.w("SmartHome",
					"BaseActivity: active network = "
							+ (network == null ? "DISCONNECTED"
									: "TRUE "
											+ ", avilable = "
											+ network.isAvailable()
											+ ", connected = "
											+ network.isConnected()));
		return connected;
	}

	/**
	 * checks whether the unit is charging or full
	 */
	public boolean isCharging() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the sticky battery intent without registering anything. A
		// missing status reads as -1 and so counts as not charging.
		int status = registerReceiver(null, ifilter).getIntExtra(
				BatteryManager.EXTRA_STATUS, -1);
		return (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
	}

	/**
	 * records the time of the last touch
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event goes to the views first, then the time is recorded for the idle check. False
		// is returned whatever the views did with the event.
		super.dispatchTouchEvent(ev);

		lastTouchTime = System.currentTimeMillis();
		return false;
	}

	public void onClickPanicBtn(View v) {
		Log.v("SmartHome", "BaseActivity: onClickPanicBtn()");

		Thread getPanicStatus = new Thread() {
			public void run() {
				try {
					String url = "https://"+NetworkUtility.getHAServerInstance().getHAServerIP()
							+ "/cloud/servlet/CarrotPanicServlet"
							+ "?action=getstatus";

					String reply = NetworkUtility.getHAServerInstance().
							getTextDataByURLWithSessionIDAndAutoLogin(url, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
					System.out.println("reply=" + reply);
					// A null reply or any exception shows the network-error toast; a non-success
					// result shows nothing.
					if (reply == null) {
						updateUI.sendEmptyMessage(NETWORK_CONNECTION_LOST);
					} else {
						JSONObject json = new JSONObject(reply);
						String result = json.getString("result");

						if (result.equals("success")) {
							// Stored before PANIC_STATUS is posted, so the handler reads the
							// status just fetched.
							panicStatus = json.getString("status");
							updateUI.sendEmptyMessage(PANIC_STATUS);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					updateUI.sendEmptyMessage(NETWORK_CONNECTION_LOST);
				}
			}
		};
		getPanicStatus.start();
	}

	public void onClickBack(View v) {
		Log.v("SmartHome", "BaseActivity: onClickBack()");
		finish();
	}

	public void onClickHome(View v) {
		Log.v("SmartHome", "BaseActivity: onClickHome()");
		ProjectSettingsInterface pi = (ProjectSettingsInterface) appContext;
		// Set before the main page starts, so other activities still on the stack route home when
		// they are resumed.
		goHome = true;
		startActivity(new Intent(pi.getMainPageAction()).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	public static final int SCREEN_TIMEOUT = 60000; // 60 seconds
	/**
	 * Milliseconds of the last touch or lift-arrival broadcast; 0 until the first one.
	 */
	long lastTouchTime;

	/**
	 * Broadcast receiver of lift arrival
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A lift arrival counts as activity and delays the black screen just as a touch would.
			lastTouchTime = System.currentTimeMillis();
			if (intent.getAction().equals(
					"com.talvotra.service.CallliftService.arrived")) {
				System.out.println("arrived");
				if (status != null)
					status.setLiftVisibility(View.INVISIBLE);
			}

		}
	};

}
