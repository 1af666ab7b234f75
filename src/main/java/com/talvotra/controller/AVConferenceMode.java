/*
 * Runs an audio/video call screen in three modes: a video door phone, a tenant calling a
 * caretaker, and a caretaker calling a tenant. onCreate reads the mode from the launching intent
 * and posts a message to the updateUI handler. In door-phone mode that message first fetches the
 * audio server, port, key and RTSP URL from the home server; each mode then fetches the ring,
 * conversation and hang-up timeouts before setting up the action bar buttons. Pressing start talk
 * runs ConnectTask, which authenticates against the audio server off the main thread, starts
 * GetAudio, updates the buttons and arms a MESSAGE_FINISH_TIME timer that ends the activity. Video
 * is drawn by LibVLC onto the SurfaceView, and bIsActivityQuitting, set in onPause and onDestroy,
 * keeps late background results from touching the views.
 */
package com.talvotra.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvotra.avconf.GetAudio;
import com.talvotra.avconf.JniMethods;
import com.talvotra.utils.NetworkUtility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;
import org.videolan.vlc.Util;
import org.videolan.vlc.WeakHandler;

public class AVConferenceMode extends BaseActivity implements
		SurfaceHolder.Callback {
	/**
	 * Call modes, read from the "Mode" intent extra in onCreate; an absent extra falls back to
	 * MODE_VIDEO_DOOR_PHONE.
	 */
	public static final int MODE_VIDEO_DOOR_PHONE = 1;
	public static final int MODE_TENANT_CALL_CARE_TAKER = 2;
	public static final int MODE_CARE_TAKER_CALL_TENANT = 3;

	private final static String classTag = "AVConferenceMode";
	private final boolean bUseInActivityAuthen = true;

	/**
	 * Selected call mode, tested by most branches in the class; a value outside the three
	 * constants matches none of them, so onCreate starts no server request.
	 */
	private int mMode;

	// player
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	/**
	 * Home server host, taken from NetworkUtility in onCreate and used to build the call-in,
	 * timeout, talk, door and hang-up requests.
	 */
	private String mHAServerIP;
	/**
	 * In door-phone mode these come from the call-in reply and in caretaker-calls-tenant mode from
	 * intent extras. In tenant-calls-caretaker mode the IP comes from the intent, while the key
	 * and port arrive later in the call reply handled in onMenuClicked.
	 */
	private String mAudioServerIP;
	private String mAudioPort;
	private String mAudioKey;
	/**
	 * RTSP URL from the call-in reply; passed to LibVLC.readMedia only in door-phone mode, once
	 * the timeouts have been fetched.
	 */
	private String mVideoRTSPURL;
	static int DECODEDFRAMEBUFFERCOUNT = 5;
	private LibVLC mLibVLC = null;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	public int taskflag = 0;

	/**
	 * Last system UI visibility handled; the listener set in onCreate resizes the surface only
	 * when a reported value differs from this one.
	 */
	private int mUiVisibility = -1;

	/**
	 * Message code that asks mHandler to run changeSurfaceSize. It shares the value 3 with
	 * SURFACE_4_3, so mCurrentSize, which starts as SURFACE_SIZE, takes the 4:3 branch in
	 * changeSurfaceSize.
	 */
	private final static int SURFACE_SIZE = 3;

	/**
	 * Display-size choices switched on in changeSurfaceSize; SURFACE_FILL has no case there, so it
	 * leaves the surface at the full window size.
	 */
	private final static int SURFACE_FILL = 1;
	private final static int SURFACE_16_9 = 2;
	private final static int SURFACE_4_3 = 3;

	private int mCurrentSize = SURFACE_SIZE;

	/**
	 * Video buffer size and sample aspect ratio last passed to setSurfaceSize, kept so that
	 * configuration and UI visibility changes can replay them.
	 */
	private int mVideoHeight;
	private int mVideoWidth;
	private int mSarNum;
	private int mSarDen;

	/**
	 * Read from the "engineeringMode" preference; when true, mStatTv is shown and
	 * MESSAGE_STAT_UPDATE writes status text into it.
	 */
	private boolean mIsInEngineeringMode = false;

	// Audio
	boolean camStarted = false;
	JniMethods jni = null;
	int decodedFrameGetIndex = 0;
	int decodedFrameSetIndex = 0;
	/**
	 * True from ConnectTask.onPreExecute until onPostExecute; startAudioStreaming returns early
	 * while it is set, so only one authentication runs at a time.
	 */
	volatile boolean mStateStartingCon = false;
	public static final int SPEAKER_MODE_HOME = 0;
	public static final int SPEAKER_MODE_VISITOR = 1;
	/**
	 * setConfSpeakerMode skips a change to the mode already held here unless it is forced.
	 */
	private int currSpeakerMode = SPEAKER_MODE_HOME;
	private boolean bMuteOutgoingPCMStream = false;
	TextView mStatTv = null;

	/**
	 * Timeouts in seconds. The defaults apply until the timeout reply replaces them, and they are
	 * multiplied by 1000 when MESSAGE_FINISH_TIME is scheduled, so 30 gives a 30000 ms delay.
	 */
	private int mMaxConversationTime = 30;
	private int mHangUpDelay = 5;
	private int mMaxRingTime = 30;


	/**
	 * Positions of the three action bar buttons; onMenuClicked matches a clicked view by whether
	 * its tag ends with the position digit, so a tag ending in "2" means hang-up.
	 */
	private final int START_TALK_ICON_ID = 0;
	private final int OPEN_DOOR_ICON_ID = 1;
	private final int HANG_UP_ICON_ID = 2;

	/**
	 * Waiting dialog used only in tenant-calls-caretaker mode while the caretaker rings; the
	 * caretakerPickup broadcast dismisses it, and cancelling it hangs up.
	 */
	private ProgressDialog waitForCaretakerPickUpDialog = null;

	// UI handler defines
	private static final int MESSAGE_FINISH_TIME = 2001;
	/**
	 * Codes for updateUI; each names one step of the call flow handled in its switch.
	 */
	private static final int MESSAGE_RTALK_VISIBLE = 3001;
	private static final int MESSAGE_RTALK_INVISIBLE = 3002;
	private static final int MESSAGE_STAT_UPDATE = 4001;
	private static final int MESSAGE_CHECK_VIDEO_PHONE_CALL_IN = 5001;
	private static final int MESSAGE_GET_TIMEOUT = 6001;
	private static final int MESSAGE_CARETAKER_NOT_AVAILABLE = 7001;
	private static final int MESSAGE_START_AUDIO = 8001;

	// flag used to stop UI handler code execution
	volatile boolean bIsActivityQuitting = false;

	private ImageView btnSize;
	private ImageView visitorTalkImage;
	private ImageView tanentTalkImage;
	private ImageView careTakerImageView;

	private final Handler mHandler = new VideoPlayerHandler(this);
	private final Handler eventHandler = new VideoPlayerEventHandler(this);
	private TextView callHint;
	private TextView mTextShowInfo;

	/**
	 * Drives the call flow on the main thread. Each case either updates views or starts a worker
	 * thread whose result posts the next message, and nothing runs once isFinishing() reports
	 * true.
	 */
	Handler updateUI = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.v("SmartHome", "AVConferenceMode: updateUI() @ " + msg.what);
			if (!isFinishing()) {
				switch (msg.what) {
				case MESSAGE_FINISH_TIME:
					finish();
					break;
				case MESSAGE_RTALK_VISIBLE:
					// The remote-talk indicator exists only in door-phone mode; onCreate hides it
					// in the two caretaker modes.
					if (visitorTalkImage != null && mMode != MODE_CARE_TAKER_CALL_TENANT && mMode != MODE_TENANT_CALL_CARE_TAKER) {
						visitorTalkImage
								.setImageResource(R.drawable.visitor_talk);
					}
					break;

				case MESSAGE_RTALK_INVISIBLE:
					if (visitorTalkImage != null && mMode != MODE_CARE_TAKER_CALL_TENANT && mMode != MODE_TENANT_CALL_CARE_TAKER) {
						visitorTalkImage.setImageResource(R.drawable.no_talk);
					}
					break;

				case MESSAGE_STAT_UPDATE:
					Log.d("SmartHome", "MESSAGE_STAT_UPDATE received!");
					// Stats text arrives in the bundle under "myKey" and is shown only in
					// engineering mode.
					if (mIsInEngineeringMode && mStatTv != null) {
						mStatTv.setText(msg.getData().getString("myKey"));
					}
					break;
				// First step in door-phone mode. The request runs on a worker thread so the
				// network call stays off the main thread. A reply that fails to parse or lacks any
				// field finishes the activity; otherwise the chain moves on to
				// MESSAGE_GET_TIMEOUT.
				case MESSAGE_CHECK_VIDEO_PHONE_CALL_IN:
					new Thread(new Runnable() {

						@Override
						public void run() {
							String reply = NetworkUtility
									.getHAServerInstance()
									.getTextDataByURLWithSessionIDAndAutoLogin(
											"https://"
													+ mHAServerIP
													+ "/cloud/servlet/VDPServlet?action=checkvideophonecallin",
											NetworkUtility.CONNECTION_TIMEOUT,
											NetworkUtility.READ_TIMEOUT);
							try {

								JSONObject json = new JSONObject(reply);
								JSONObject audioJsonObject = json
										.getJSONObject("audio");
								mAudioServerIP = audioJsonObject
										.getString("ip");
								mAudioPort = audioJsonObject.getString("port");
								mAudioKey = audioJsonObject.getString("key");
								JSONObject videoJsonObject = json
										.getJSONObject("video");
								mVideoRTSPURL = videoJsonObject
										.getString("rtsppath");

								updateUI.sendEmptyMessage(MESSAGE_GET_TIMEOUT);
							} catch (Exception e) {
								e.printStackTrace();
								updateUI.sendEmptyMessage(MESSAGE_FINISH_TIME);
							}

						}
					}).start();

					break;
				// Fetches the three timeouts. It then fills the action bar with three buttons on
				// the main thread and sets which of them are usable in each mode; in door-phone
				// mode this is also where video playback starts.
				case MESSAGE_GET_TIMEOUT:
					new Thread(new Runnable() {

						@Override
						public void run() {
							String reply = NetworkUtility
									.getHAServerInstance()
									.getTextDataByURLWithSessionIDAndAutoLogin(
											"https://"
													+ mHAServerIP
													+ "/cloud/servlet/VDPServlet?action=gettimeout",
											NetworkUtility.CONNECTION_TIMEOUT,
											NetworkUtility.READ_TIMEOUT);
							try {

								JSONObject json = new JSONObject(reply);
								// If any value is missing or not numeric, the exception skips the
								// button setup. The finish timer below is still armed with the
								// values parsed so far or the defaults.
								mMaxConversationTime = Integer
										.parseInt(json
												.getString("maxConversationTime"));
								mHangUpDelay = Integer.parseInt(json
										.getString("hangUpDelay"));
								mMaxRingTime = Integer.parseInt(json
										.getString("maxRingTime"));
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// The reply can arrive after onPause; this flag stops the
										// code from editing the views of a quitting activity.
										if (bIsActivityQuitting)
											return;
										action.setNumberOfSelection(3);
										action.setSelection(START_TALK_ICON_ID,
												R.drawable.green_phone);
										action.setSelectionWord(START_TALK_ICON_ID,
												R.string.action_green_phone);
										action.setSelection(OPEN_DOOR_ICON_ID,
												R.drawable.unlock);
										action.setSelectionWord(OPEN_DOOR_ICON_ID,
												R.string.action_unlock);
										action.setSelection(HANG_UP_ICON_ID,
												R.drawable.red_phone);
										action.setSelectionWord(HANG_UP_ICON_ID,
												R.string.action_red_phone);
										// In the caretaker modes, door-open is hidden (alpha 0)
										// and hang-up is dimmed to 0.2 and disabled until
										// ConnectTask succeeds.
										if (mMode == MODE_TENANT_CALL_CARE_TAKER
												|| mMode == MODE_CARE_TAKER_CALL_TENANT) {
											action.setSelectionAlpha(
													OPEN_DOOR_ICON_ID, 0.0f);
											action.setSelectionClickable(
													OPEN_DOOR_ICON_ID, false);
											action.setSelectionAlpha(
													HANG_UP_ICON_ID, 0.2f);
											action.setSelectionClickable(
													HANG_UP_ICON_ID, false);
											careTakerImageView
													.setVisibility(View.VISIBLE);
											// Only the caller side of a tenant-to-caretaker call
											// shows the hint; ConnectTask hides it again once the
											// connection succeeds.
											if (mMode == MODE_TENANT_CALL_CARE_TAKER) {
												System.out.println("callHint="
														+ callHint);
												callHint.setVisibility(View.VISIBLE);
											}
										} else if (mMode == MODE_VIDEO_DOOR_PHONE) {
											// Door phone: door-open and hang-up stay dimmed and
											// disabled until talking starts, while the visitor
											// video begins playing at once.
											action.setSelectionAlpha(
													OPEN_DOOR_ICON_ID, 0.2f);
											action.setSelectionClickable(
													OPEN_DOOR_ICON_ID, false);
											action.setSelectionAlpha(
													HANG_UP_ICON_ID, 0.2f);
											action.setSelectionClickable(
													HANG_UP_ICON_ID, false);
											mLibVLC.readMedia(mVideoRTSPURL,
													false);
										}
									}
								});

							} catch (Exception e) {
								e.printStackTrace();
							}
							// Runs whether or not the reply parsed, so the screen closes after the
							// ring time even when the timeouts could not be read; the 30 s default
							// gives 30000 ms.
							updateUI.removeMessages(MESSAGE_FINISH_TIME);
							updateUI.sendEmptyMessageDelayed(
									MESSAGE_FINISH_TIME, mMaxRingTime * 1000);
						}
					}).start();

					break;
				// Shown when a caretaker call fails. The dialog cannot be cancelled, so only OK
				// dismisses it, and OK finishes the activity.
				case MESSAGE_CARETAKER_NOT_AVAILABLE:
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							AVConferenceMode.this);
					dialogBuilder.setMessage(R.string.caretaker_not_available);
					dialogBuilder
							.setCancelable(false)
							.setPositiveButton(R.string.button_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}
									});

					dialogBuilder.create().show();
					break;
				case MESSAGE_START_AUDIO:
					startAudioStreaming();
					break;
				default:
					break;
				}
			}
		}

	};

	GetAudio getAudio;
	ImageButton mMuteButton;

	/**
	 * ConnectTask.onPostExecute starts GetAudio only while startAudio holds "1", which both this
	 * method and startAudioStreaming set.
	 */
	void audioOnCreate() {
		startAudio = "1";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.v("SmartHome", "AVConferenceMode: onCreate()");
		super.onCreate(savedInstanceState);

		bIsActivityQuitting = false; // reset flag
		setContentView(R.layout.av_conf_mode);
		setupView();

		mMode = getIntent().getIntExtra("Mode", MODE_VIDEO_DOOR_PHONE);

		mVolumeControlSeekBar = (SeekBar) findViewById(R.id.volume_bar2);
		visitorTalkImage = (ImageView) findViewById(R.id.visitor_channel_img_view);
		if (visitorTalkImage != null
				&& (mMode == MODE_CARE_TAKER_CALL_TENANT || mMode == MODE_TENANT_CALL_CARE_TAKER)) {
			visitorTalkImage.setVisibility(View.GONE);
		}

		// Seek bar positions 0 to 11 map to stored gains 1 to 12 by adding one; for example, a
		// stored gain of 8 shows as position 7.
		if (mVolumeControlSeekBar != null) {
			mVolumeControlSeekBar.setMax(11);
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Fallback used only when the mode matches neither branch below.
			int volume = 8;

			if (mMode == MODE_VIDEO_DOOR_PHONE) {
				volume = settings.getInt("vp_blind_spk_gain", ConfigAudioParam.VP_POST_PCM_AMPL_DEFAULT);
			} else if (mMode == MODE_CARE_TAKER_CALL_TENANT
					|| mMode == MODE_TENANT_CALL_CARE_TAKER) {
				volume = settings.getInt("ct_blind_spk_gain", ConfigAudioParam.CT_POST_PCM_AMPL_DEFAULT);
			}
			volume = volume - 1;
			mVolumeControlSeekBar.setProgress(volume);

			mVolumeControlSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						// Keeps the latest progress so the gain is saved once, when the user lifts
						// their finger, rather than on every change.
						int progressChanged = mVolumeControlSeekBar.getProgress();

						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							progressChanged = progress;
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						public void onStopTrackingTouch(SeekBar seekBar) {
							SharedPreferences settings = PreferenceManager
									.getDefaultSharedPreferences(AVConferenceMode.this);
							// Undoes the minus one applied in onCreate, so position 7 becomes gain
							// 8. That value is written under the preference key for this mode and
							// pushed to GetAudio if one exists.
							int v = progressChanged + 1;
							if (v >= ConfigAudioParam.POST_PCM_AMPL_MIN && v <= ConfigAudioParam.POST_PCM_AMPL_MAX) { // make sure the gain is
														// in range [1,12]
								SharedPreferences.Editor editor = settings
										.edit();
								if (mMode == MODE_VIDEO_DOOR_PHONE) {
									editor.putInt("vp_blind_spk_gain", v);
								} else if (mMode == MODE_CARE_TAKER_CALL_TENANT
										|| mMode == MODE_TENANT_CALL_CARE_TAKER) {
									editor.putInt("ct_blind_spk_gain", v);
								}
								editor.commit();
								if(getAudio != null)
									getAudio.setBlindSpeakerGain(v);
							}
						}
					});
		}

		// Registered only on Ice Cream Sandwich or later, as this check requires; each change in
		// system UI visibility replays the stored video geometry so the surface is laid out again.
		if (Util.isICSOrLater())
			getWindow()
					.getDecorView()
					.findViewById(android.R.id.content)
					.setOnSystemUiVisibilityChangeListener(
							new View.OnSystemUiVisibilityChangeListener() {
								@Override
								public void onSystemUiVisibilityChange(
										int visibility) {
									if (visibility != mUiVisibility) {
										setSurfaceSize(mVideoWidth, mVideoHeight,
												mSarNum, mSarDen);
										if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
											Log.d("SmartHome",
													"AVConferenceModeonSystemUiVisibilityChange");
										}
										mUiVisibility = visibility;
									}
								}
							});

		// If LibVLC cannot be created, the exception is only logged and mLibVLC stays null.
		try {
			mLibVLC = LibVLC.getInstance(this);
		} catch (LibVlcException e) {
			e.printStackTrace();
		}
		audioOnCreate();
		mMuteButton = (ImageButton) findViewById(R.id.mute_button);
		mMuteButton.setVisibility(View.GONE);

		careTakerImageView = (ImageView) findViewById(R.id.av_conf_mode_caretaker_image);

		mIsInEngineeringMode = PreferenceManager.getDefaultSharedPreferences(
				this).getBoolean("engineeringMode", false);
		Log.d("Anderson", "Is in Engineering mode " + mIsInEngineeringMode);
		if (mIsInEngineeringMode) {
			mStatTv = (TextView) findViewById(R.id.stat_tv);
			mStatTv.setVisibility(View.VISIBLE);
			mStatTv.setTextColor(Color.BLUE);
		}

		mHAServerIP = NetworkUtility.getHAServerInstance().getHAServerIP();
		// Starts the chain for the mode after 100 ms. The door phone fetches call details first.
		// Caretaker-calls-tenant already has the audio key, IP and port from the intent, and
		// tenant-calls-caretaker has only the caretaker IP, so both go straight to the timeouts.
		if (mMode == MODE_VIDEO_DOOR_PHONE) {
			updateUI.sendEmptyMessageDelayed(
					MESSAGE_CHECK_VIDEO_PHONE_CALL_IN, 100);
		} else if (mMode == MODE_CARE_TAKER_CALL_TENANT) {
			mAudioKey = getIntent().getStringExtra("AudioKey");
			mAudioServerIP = getIntent().getStringExtra("AudioIP");
			mAudioPort = getIntent().getStringExtra("AudioPort");
			updateUI.sendEmptyMessageDelayed(MESSAGE_GET_TIMEOUT, 100);
		} else if (mMode == MODE_TENANT_CALL_CARE_TAKER) {
			mAudioServerIP = getIntent().getStringExtra("AudioIP");
			updateUI.sendEmptyMessageDelayed(MESSAGE_GET_TIMEOUT, 100);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		bIsActivityQuitting = false; // reset flag
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talvotra.intent.cancelTalk");
		filter.addAction("com.talvotra.intent.caretakerPickup");
		filter.addAction("com.talvotra.intent.hangup");
		registerReceiver(mIntentReceiver, filter);
	}

	@Override
	public void onPause() {
		bIsActivityQuitting = true; // set flag
		super.onPause();
		updateUI.removeMessages(MESSAGE_FINISH_TIME);
		updateUI.removeMessages(MESSAGE_GET_TIMEOUT);
		notifyAnnunicomCallOff();
		if (waitForCaretakerPickUpDialog != null
				&& waitForCaretakerPickUpDialog.isShowing())
			waitForCaretakerPickUpDialog.dismiss();
		unregisterReceiver(mIntentReceiver);
		Intent stopRingTone = new Intent("com.talvotra.intent.stopRingTone");
		sendBroadcast(stopRingTone);
		try {
			Thread.sleep(100);
		} catch (Exception ex) {
		}
		stopAudioStreaming(true);
		finish();
	}

	/**
	 * Dispatches action bar taps by tag suffix. The three positions are distinct single digits, so
	 * a tag ending in one of them triggers only that branch.
	 */
	public void onMenuClicked(View v) {
		if (v.getTag().toString().endsWith("" + START_TALK_ICON_ID)) {
			Log.i(classTag, "[button] Start Talk called!");
			// Door phone and caretaker-calls-tenant start audio directly. Tenant-calls-caretaker
			// first asks the home server to place the call, using the caretaker IP as the id, and
			// takes the audio key and port from the reply.
			if (mMode == MODE_VIDEO_DOOR_PHONE
					|| mMode == MODE_CARE_TAKER_CALL_TENANT)
				updateUI.sendEmptyMessage(MESSAGE_START_AUDIO);
			else if (mMode == MODE_TENANT_CALL_CARE_TAKER) {
				// Any failure, including a result other than "success" or a reply that cannot be
				// parsed, shows the caretaker-not-available dialog, which closes the screen.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String reply = NetworkUtility
									.getHAServerInstance()
									.getTextDataByURLWithSessionIDAndAutoLogin(
											"https://"
													+ NetworkUtility
															.getHAServerInstance()
															.getHAServerIP()
													+ "/cloud/servlet/VDPServlet?action=callomct&id="
													+ mAudioServerIP,
											NetworkUtility.CONNECTION_TIMEOUT,
											NetworkUtility.READ_TIMEOUT);
							JSONObject json = new JSONObject(reply);
							if (json.getString("result").equals("success")) {
								mAudioKey = json.getString("key");
								mAudioPort = json.getString("port");
								updateUI.sendEmptyMessage(MESSAGE_START_AUDIO);
							} else {
								updateUI.sendEmptyMessage(MESSAGE_CARETAKER_NOT_AVAILABLE);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							updateUI.sendEmptyMessage(MESSAGE_CARETAKER_NOT_AVAILABLE);
						}
					}
				}).start();
			}
		}
		// The toast appears at once, before the door-open request has returned.
		if (v.getTag().toString().endsWith("" + OPEN_DOOR_ICON_ID)) {
			Log.d(classTag, "[button] Open door called!");
			openDoor();
			Toast.makeText(getApplicationContext(),
					R.string.av_conf_open_door_msg, Toast.LENGTH_LONG).show();
		}
		if (v.getTag().toString().endsWith("" + HANG_UP_ICON_ID)) {
			Log.d(classTag, "[button] Hangup called!");
			hangUp();
			finish();
		}
	}

	/**
	 * Sends the ring request straight to the caretaker device address on a worker thread; the
	 * reply is not checked.
	 */
	private void ringCaretaker(final String caretakerIP) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				NetworkUtility
						.getHAServerInstance()
						.getTextDataByURLWithSessionIDAndAutoLogin(
								"http://" + caretakerIP
										+ "/basic.cgi?action=ringon&tone=1",
								NetworkUtility.CONNECTION_TIMEOUT,
								NetworkUtility.READ_TIMEOUT);

			}
		}).start();
	}

	/**
	 * Broadcasts that the call was picked up, then tells the home server on a worker thread to
	 * start talking with the current audio key; the reply is not checked.
	 */
	private void startTalk() {
		Intent talkingIntent = new Intent("com.talvotra.intent.havePickupCall");
		sendBroadcast(talkingIntent);
		new Thread(new Runnable() {

			@Override
			public void run() {
				NetworkUtility
						.getHAServerInstance()
						.getTextDataByURLWithSessionIDAndAutoLogin(
								"https://"
										+ mHAServerIP
										+ "/cloud/servlet/VDPServlet?action=starttalk&key="
										+ mAudioKey,
								NetworkUtility.CONNECTION_TIMEOUT,
								NetworkUtility.READ_TIMEOUT);

			}
		}).start();
	}

	/**
	 * When the door-open request returns, any pending finish is replaced by one after mHangUpDelay
	 * seconds (the 5 s default gives 5000 ms), so the screen closes soon after the door opens
	 * instead of at the end of the conversation time.
	 */
	private void openDoor() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				NetworkUtility.getHAServerInstance()
						.getTextDataByURLWithSessionIDAndAutoLogin(
								"https://" + mHAServerIP
										+ "/cloud/servlet/VDPServlet?action=dooropen&key=" + mAudioKey,
								NetworkUtility.CONNECTION_TIMEOUT,
								NetworkUtility.READ_TIMEOUT);
				updateUI.removeMessages(MESSAGE_FINISH_TIME);
				updateUI.sendEmptyMessageDelayed(MESSAGE_FINISH_TIME,
						mHangUpDelay * 1000);
			}
		}).start();
	}

	/**
	 * Tells the home server to hang up with the current audio key, then finishes from the worker
	 * thread; the callers also call finish themselves.
	 */
	private void hangUp() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				NetworkUtility.getHAServerInstance()
				.getTextDataByURLWithSessionIDAndAutoLogin(
						"https://" + mHAServerIP
								+ "/cloud/servlet/VDPServlet?action=hangup&key=" + mAudioKey,
						NetworkUtility.CONNECTION_TIMEOUT,
						NetworkUtility.READ_TIMEOUT);
				finish();
			}
		}).start();
	}

	/**
	 * Posts to updateUI so the indicator image changes on that handler's thread, whichever thread
	 * calls this.
	 */
	public void setRemoteTalkingVisible(boolean bVisible) {
		if (bVisible) {
			updateUI.sendEmptyMessage(MESSAGE_RTALK_VISIBLE);
		} else {
			updateUI.sendEmptyMessage(MESSAGE_RTALK_INVISIBLE);
		}

	}

	/**
	 * Reacts to the three broadcasts registered in onResume: cancel-talk and hang-up close the
	 * screen, and caretaker pickup updates the waiting state.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.talvotra.intent.cancelTalk")) {
				Log.i("SmartHome",
						"AVConferenceMode: cancel talk, finish activity.");
				finish();
			} else if (action.equals("com.talvotra.intent.caretakerPickup")) {
				// A pickup matters only while the waiting dialog exists. The dialog is dismissed,
				// and the finish timer switches from the ring time to the conversation time.
				if (waitForCaretakerPickUpDialog != null) {
					waitForCaretakerPickUpDialog.dismiss();
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.caretaker_talk_request,
							Toast.LENGTH_LONG);
					toast.show();
					updateUI.removeMessages(MESSAGE_FINISH_TIME);
					updateUI.sendEmptyMessageDelayed(MESSAGE_FINISH_TIME,
							mMaxConversationTime * 1000);
				}

			} else if (action.equals("com.talvotra.intent.hangup")) {
				finish();
			}
		}
	};

	/**
	 * Looks up the bar, surface and hint views and registers this activity as the surface
	 * callback; it must run after setContentView, since findViewById searches only the inflated
	 * layout.
	 */
	private void setupView() {
		status = (StatusBar) findViewById(R.id.av_conf_status);
		action = (ActionBar) findViewById(R.id.av_conf_action);
		surfaceView = (SurfaceView) findViewById(R.id.av_conf_main_surface);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		surfaceHolder.addCallback(this);
		callHint = (TextView) findViewById(R.id.call_caretaker_hint);
		System.out.println("callhit id=" + R.id.call_caretaker_hint);
		System.out.println("callHint===========" + callHint);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Stores the video geometry and posts SURFACE_SIZE to mHandler, so the resize itself runs
	 * later in changeSurfaceSize on that handler's thread.
	 */
	public void setSurfaceSize(int width, int height, int sar_num, int sar_den) {

		mVideoHeight = height;
		mVideoWidth = width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		Message msg = mHandler.obtainMessage(SURFACE_SIZE);
		mHandler.sendMessage(msg);
	}

	/**
	 * Handle resize of the surface
	 */
	private void changeSurfaceSize() {
		// Fits the surface inside the window at the chosen aspect ratio. With a 1280x720 window in
		// 4:3 mode, dar is about 1.78, which is larger than 1.33, so the height stays 720 and the
		// width becomes 720 × 4/3 = 960.
		int dw = getWindow().getDecorView().getWidth();
		int dh = getWindow().getDecorView().getHeight();

		double ar;
		// force surface buffer size
		surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

		// set display size
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		// Doubles avoid integer division when the window aspect ratio is computed.
		double w = dw;
		double h = dh;
		double dar = w / h;

		switch (mCurrentSize) {
		case SURFACE_16_9:
			ar = 16.0 / 9.0;
			// A window narrower than the target ratio keeps its width and shrinks its height;
			// otherwise the height is kept and the width shrinks, so the result fits within the
			// window.
			if (dar < ar) {
				h = w / ar;
			} else {
				w = h * ar;
			}
			break;
		case SURFACE_4_3:
			ar = 4.0 / 3.0;
			if (dar < ar) {
				h = w / ar;
			} else {
				w = h * ar;
			}
			break;
		}
		lp.height = (int) h;
		lp.width = (int) w;

		surfaceView.setLayoutParams(lp);

		surfaceView.invalidate();

	}

	/**
	 * Hands the new surface and its size to LibVLC each time the surface changes.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mLibVLC.attachSurface(holder.getSurface(), this, width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaches the player when the surface goes away, so LibVLC no longer holds it.
		mLibVLC.detachSurface();
	}

	@Override
	protected void onDestroy() {
		// Stops the player and drops the references to views, audio and native helpers before the
		// base class is destroyed.
		bIsActivityQuitting = true; // set flag
		// release player;
		if (mLibVLC != null) {
			mLibVLC.stop();
		}

		// set this all to null, hope releasing all audio/video related objects.
		mMuteButton = null;
		getAudio = null;
		action = null;
		surfaceView = null;
		surfaceHolder = null;
		jni = null;
		super.onDestroy();
	}

	/**
	 * Formats a duration as h:mm:ss, or m:ss under one hour, with a leading minus for negative
	 * values. For example, 3725000 ms is 3725 s, which gives sec 5, min 2 and hours 1, so
	 * "1:02:05"; -65000 gives "-1:05". The US locale keeps the digits ASCII.
	 */
	public static String millisToString(long millis) {
		boolean negative = millis < 0;
		millis = Math.abs(millis);

		millis /= 1000;
		int sec = (int) (millis % 60);
		millis /= 60;
		int min = (int) (millis % 60);
		millis /= 60;
		int hours = (int) millis;

		String time;
		DecimalFormat format = (DecimalFormat) NumberFormat
				.getInstance(Locale.US);
		format.applyPattern("00");
		if (millis > 0) {
			time = (negative ? "-" : "") + hours + ":" + format.format(min)
					+ ":" + format.format(sec);
		} else {
			time = (negative ? "-" : "") + min + ":" + format.format(sec);
		}
		return time;
	}

	String startAudio;
	SeekBar mVolumeControlSeekBar;

	/**
	 * Starts ConnectTask unless audio is already running or a connection attempt is still in
	 * progress; the string passed to execute is not read by doInBackground.
	 */
	public void startAudioStreaming() {
		if (camStarted) {
			Log.d(classTag, "Error State, Audio streaming already started! ");
			return;
		}

		startAudio = "1";
		if (mStateStartingCon) {
			Log.d(classTag, " Error ! Still in connecting stage !");
			return;
		}

		ConnectTask conTask = new ConnectTask();
		conTask.execute("Anderson");
	}

	/**
	 * Broadcasts the call-off action; onPause calls this each time the screen leaves the
	 * foreground.
	 */
	private void notifyAnnunicomCallOff() {
		Log.d("DoorCamVideoActivity",
				"notifyAnnunicomCallOff , sending intent!");
		Intent intent = new Intent();
		intent.setAction("com.ghitc.event.CALL_OFF");
		sendBroadcast(intent);
	}

	// stop streaming, clean up
	private synchronized void stopAudioStreaming(boolean bDestroy) {
		// Clears camStarted first so a later startAudioStreaming can begin again, then stops the
		// audio client and the player. With bDestroy it also drops the GetAudio reference after a
		// short wait, so the next start builds a new one.
		camStarted = false;
		if (getAudio != null) {
			getAudio.StopGetAudio();
		}

		if (mLibVLC != null) {
			mLibVLC.stop();
		}
		if (bDestroy) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
			}
			getAudio = null;
			System.gc();
			Log.d(classTag, "stopAudioStreaming return");
		}
	}

	/**
	 * Home mode mutes the speaker stream and unmutes the mic; visitor mode does the reverse. The
	 * state is always recorded, even when no GetAudio exists yet.
	 */
	void setConfSpeakerMode(int mode, boolean bForce) {
		if (bForce || (currSpeakerMode != mode)) {
			if (mode == SPEAKER_MODE_HOME) {
				Log.d(classTag, "SPEAKER_MODE_HOME called !");
				if (getAudio != null) {
					getAudio.setMuteStream(GetAudio.AUDIO_STREAM_SPEAKER, true);
					getAudio.setMuteStream(GetAudio.AUDIO_STREAM_MIC, false);
				}
				currSpeakerMode = SPEAKER_MODE_HOME;
			} else if (mode == SPEAKER_MODE_VISITOR) {
				Log.d(classTag, "SPEAKER_MODE_VISITOR called !");
				if (getAudio != null) {
					getAudio.setMuteStream(GetAudio.AUDIO_STREAM_SPEAKER, false);
					getAudio.setMuteStream(GetAudio.AUDIO_STREAM_MIC, true);
				}

				currSpeakerMode = SPEAKER_MODE_VISITOR;
			}
		}
	}

	// update UI and give processing status, status " Done ", "Error"..
	public void updateUIForSampleValue(String msg2) {
		// Sending message to a handler on the different thread
		Log.d("Anderson", "sending MESSAGE_STAT_UPDATE message");

		// The message is taken from handler but sent through updateUI, whose handleMessage shows
		// the text for MESSAGE_STAT_UPDATE.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("myKey", msg2);
		msg.setData(bundle);
		msg.what = MESSAGE_STAT_UPDATE;

		updateUI.sendMessage(msg);
	}

	/*
	 * Returns true if the audio server accepts the status check and, for the
	 * door phone and caretaker-calls-tenant modes, also accepts the call
	 * request. Returns false when a reply is missing or reports "invalid".
	 */
	private boolean startAuthentication() {
		boolean res = false;

		String saveStr = "";
		saveStr = NetworkUtility.getHAServerInstance()
				.getTextDataByURLWithSessionIDAndAutoLogin(
						"http://" + mAudioServerIP + "/basic.cgi?status="
								+ mAudioKey,
						NetworkUtility.CONNECTION_TIMEOUT,
						NetworkUtility.READ_TIMEOUT);

		if (saveStr == null || saveStr.contains("invalid")) {
			return res;
		}

		// Tenant-calls-caretaker skips the call request, because the call was already placed
		// through the home server in onMenuClicked.
		if (mMode == MODE_VIDEO_DOOR_PHONE || mMode == MODE_CARE_TAKER_CALL_TENANT) {
			saveStr = NetworkUtility.getHAServerInstance()
					.getTextDataByURLWithSessionIDAndAutoLogin(
							"http://" + mAudioServerIP + "/basic.cgi?call=1",
							NetworkUtility.CONNECTION_TIMEOUT,
							NetworkUtility.READ_TIMEOUT);
			if (saveStr != null && !saveStr.contains("invalid"))
				res = true;
		} else if (mMode == MODE_TENANT_CALL_CARE_TAKER) {
			res = true;
		}

		return res;
	}

	/**
	 * Runs startAuthentication off the main thread and applies the outcome on it; mResult carries
	 * the answer from doInBackground to onPostExecute, and the returned string is not used.
	 */
	private class ConnectTask extends AsyncTask<String, Integer, String> {
		boolean mResult = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mStateStartingCon = true;
			mResult = false;
		}

		@Override
		protected String doInBackground(String... params)

		{
			mResult = startAuthentication();
			Log.d(classTag, "switchToAnswerMode return " + mResult);
			return "Done!";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result)

		{
			super.onPostExecute(result);
			// Cleared before the quitting check, so the guard is not left set if the activity goes
			// away during the connection.
			mStateStartingCon = false;
			if (bIsActivityQuitting)
				return;
			if (mResult) {
				Log.d(classTag, "Starting Audio Server connection!");
				camStarted = true;
				// GetAudio is created once and then reused; visitor speaker mode is forced right
				// after creation so the mute state is applied to the new instance even if
				// currSpeakerMode already holds it.
				if (startAudio.equalsIgnoreCase("1")
						&& !bIsActivityQuitting) {
					if (getAudio == null) {
						getAudio = new GetAudio(AVConferenceMode.this, mMode);
						setConfSpeakerMode(SPEAKER_MODE_VISITOR, true);
					}
					getAudio.StartGetAudio(0, mAudioServerIP,
							Integer.parseInt(mAudioPort), true, false,
							mIsInEngineeringMode);

				}
				// Once connected, start talk is dimmed and disabled, and the hint is hidden.
				action.setSelectionAlpha(START_TALK_ICON_ID, 0.2f);
				action.setSelectionClickable(START_TALK_ICON_ID, false);
				callHint.setVisibility(View.GONE);
				// Tenant-calls-caretaker enables hang-up, rings the caretaker and shows a
				// cancelable waiting dialog whose cancel hangs up. The finish timer uses the ring
				// time until the pickup broadcast swaps in the conversation time.
				if (mMode == MODE_TENANT_CALL_CARE_TAKER) {
					action.setSelectionAlpha(HANG_UP_ICON_ID, 1.0f);
					action.setSelectionClickable(HANG_UP_ICON_ID, true);
					ringCaretaker(mAudioServerIP);
					if (waitForCaretakerPickUpDialog == null)
						waitForCaretakerPickUpDialog = ProgressDialog
								.show(AVConferenceMode.this,
										getString(R.string.waiting_for_caretaker),
										getString(R.string.tap_other_area_to_hangup),
										true, true, new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(
													DialogInterface dialog) {
												hangUp();
												finish();

											}
										});
					updateUI.removeMessages(MESSAGE_FINISH_TIME);
					updateUI.sendEmptyMessageDelayed(MESSAGE_FINISH_TIME,
							mMaxRingTime * 1000);
				} else if (mMode == MODE_CARE_TAKER_CALL_TENANT) {
					// The other two modes tell the server that talking has started and allow the
					// full conversation time; the 30 s default gives 30000 ms.
					action.setSelectionAlpha(HANG_UP_ICON_ID, 1.0f);
					action.setSelectionClickable(HANG_UP_ICON_ID, true);
					startTalk();
					updateUI.removeMessages(MESSAGE_FINISH_TIME);
					updateUI.sendEmptyMessageDelayed(MESSAGE_FINISH_TIME,
							mMaxConversationTime * 1000);
				} else if (mMode == MODE_VIDEO_DOOR_PHONE) {
					action.setSelectionAlpha(HANG_UP_ICON_ID, 1.0f);
					action.setSelectionClickable(HANG_UP_ICON_ID, true);
					action.setSelectionAlpha(OPEN_DOOR_ICON_ID, 1.0f);
					action.setSelectionClickable(OPEN_DOOR_ICON_ID, true);
					startTalk();
					updateUI.removeMessages(MESSAGE_FINISH_TIME);
					updateUI.sendEmptyMessageDelayed(MESSAGE_FINISH_TIME,
							mMaxConversationTime * 1000);
				}
			} else {
				// On failure only a toast appears. Start talk stays usable, since
				// mStateStartingCon was already cleared, and the finish timer from the timeout
				// step is still pending.
				Log.d(classTag, " Authenticaion fails");
				Toast.makeText(getApplicationContext(),
						R.string.av_conf_call_occupied, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Logs the player event carried under the "event" key of the message bundle; it takes no
	 * action on any event.
	 */
	private static class VideoPlayerEventHandler extends
			WeakHandler<AVConferenceMode> {
		public VideoPlayerEventHandler(AVConferenceMode owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			AVConferenceMode activity = getOwner();
			if (activity == null) // WeakReference could be GC'ed early
				return;

			Bundle b = msg.getData();

			// libVLC media player event codes
			switch (b.getInt("event")) {
			case 260:
				Log.i("SmartHome", "AVConferenceMode MediaPlayerPlaying");
				break;
			case 261:
				Log.i("SmartHome", "AVConferenceMode MediaPlayerPaused");
				break;
			case 262:
				Log.i("SmartHome", "AVConferenceMode MediaPlayerStopped");
				break;
			case 265:
				Log.i("SmartHome", "AVConferenceMode MediaPlayerEndReached");
				break;
			case 274:
				Log.i("SmartHome", "AVConferenceMode MediaPlayerVout");
				break;
			case 266:
				Log.i("SmartHome",
						"AVConferenceMode MediaPlayerEncounteredError");
				break;
			default:
				Log.i("SmartHome", "AVConferenceMode Event not handled"
						+ " msg = " + b.getInt("event"));
				break;
			}
		}
	};

	/**
	 * Runs changeSurfaceSize for SURFACE_SIZE messages and ignores every other code.
	 */
	private static class VideoPlayerHandler extends
			WeakHandler<AVConferenceMode> {
		public VideoPlayerHandler(AVConferenceMode owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			AVConferenceMode activity = getOwner();
			if (activity == null) // WeakReference could be GC'ed early
				return;

			switch (msg.what) {
			case SURFACE_SIZE:
				activity.changeSurfaceSize();
				break;
			default:
				break;
			}
		}
	};
	
}
