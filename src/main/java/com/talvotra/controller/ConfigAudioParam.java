/*
 * Settings screen for audio tuning values kept in the default SharedPreferences. It offers a
 * full-duplex toggle, speaker threshold and speaker multiplier seek bars for the VP and CT sides,
 * and a self-talk threshold field that is saved on quit. Each seek bar shows the stored value
 * minus one, because progress starts at 0 while stored values start at 1. On release, a bar's
 * listener adds one, checks the range, commits and shows a toast. initControls must find every
 * view before the final updateTextView call. The public keys, defaults and curve tables declared
 * here are not all read by this screen.
 */
package com.talvotra.controller;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvotra.config.ProjectSettingsInterface;

public class ConfigAudioParam extends Activity {

	private static final String TAG = "ConfigAudioParam";

	public static final String CT_BLIND_SPEAKER_GAIN = "ct_blind_spk_gain";

	public static final String CT_SPKR_MAX_THRES_KEY = "ct_spk_max_thres";

	public static final String VP_SPKR_MAX_THRES_KEY = "vp_spk_max_thres";

	public static final String VP_BLIND_SPEAKER_GAIN = "vp_blind_spk_gain";

	public static final String SELF_TALK_LVL_INC_TH_KEY="self_talk_lvl_inc_th_key";

	public static final String USE_FD_WHEN_POSSIBLE_KEY = "fd_possible";

	public static final String USE_WEBRTC_KEY = "use_webrtc";
	public static final String SPKR_CTRL_MIC_VOL_KEY = "spk_ctrl_mic_vol_enable";

	public static final String REMOTE_TALK_TO_KEY ="rm_talk_to";

	/**
	 * Fallback for SELF_TALK_LVL_INC_TH_KEY when nothing is stored. It is shown in the text field,
	 * and quit saves any typed value from 0 to 32767.
	 */
	public static final int DEFAULT_SELF_TALK_THRESHOLD = 3000;

	public static final boolean ENABLE_RAMP_UP_ON_DIR_SWITCH = true;

	public static final int RAMP_UP_FULL_AFTER = 1000;

	public static final boolean USE_FD_WHEN_POSS_DEFAULT = true;

	public static final boolean USE_WEB_RTC_DEFAULT = false;

	/**
	 * Upper bound for both speaker threshold keys. A seek bar max of 27 plus one reaches exactly
	 * 28, which is also the entry count of each curve table below.
	 */
	public static final int REMOTE_TALK_DETECT_TH_MAX = 28;

	/**
	 * Lower bound for the threshold keys, reached at seek bar progress 0.
	 */
	public static final int REMOTE_TALK_DETECT_TH_MIN = 1;

	// Max speaker multiplier. This is remote talk auto-gain multiplier.
	public static final int POST_PCM_AMPL_MAX = 12;

	// Min speaker multiplier. This is remote talk auto-gain multiplier.
	public static final int POST_PCM_AMPL_MIN = 1;

	/**
	 * The tablet and VDP defaults are both 1. getVDPFirmwareType picks between them, and either
	 * way an empty preference gives progress 0.
	 */
	public static final int VP_REMOTE_TALK_DETECT_TH_DEFAULT_TABLET = 1;

	public static final int VP_REMOTE_TALK_DETECT_TH_DEFAULT_VDP = 1;

	/**
	 * Stored VP multiplier used when none is saved; it appears as progress 7.
	 */
	public static final int VP_POST_PCM_AMPL_DEFAULT = 8;

	public static final int CARETAKER_TABLET_GAIN_DIVISOR = 8;

	/**
	 * Stored CT multiplier used when none is saved; it appears as progress 7.
	 */
	public static final int CT_POST_PCM_AMPL_DEFAULT = 8;

	public static final int CT_REMOTE_TALK_DETECT_TH_DEFAULT_TABLET = 1;

	public static final int CT_REMOTE_TALK_DETECT_TH_DEFAULT_VDP = 1;
	
	public static final int REMOTE_TALK_TIMEOUT_MAX = 15;

	public static final int REMOTE_TALK_TIMEOUT_MIN = 1;

	public static final int REMOTE_TALK_TIMEOUT_DEFAULT = 5;
	
	private static final String NOISE_GW_KEY = "ng_enable";

	private static final String NOISE_GW_LEVEL = "ng_lvl";

	private static final String MAX_VOL_LEVEL = "threshold_lvl";

	private static final String SPKR_VOL_KEY = "speaker_vol";

	public static final String SPKR_THES_KEY = "spkr_threshold_lvl";

	private static final String CLIP_MIC_LEVEL_KEY = "mic_max_clip";

	private static final String MIC_PERCENTAGE_KEY = "mic_percent";

	private static final String ENABLE_MIC_TUNE_KEY = "mic_tune_enable";

	private static final String AUTO_SPKR_PREF_KEY = "auto_spk_enable";

	/**
	 * Has 28 positive entries: 256 to 4096 in steps of 256 for the first 16, then steps of 2048 up
	 * to 28672.
	 */
	public static final int[] RemoteTalkThresholdCurvePeak = {
		256,512,768,1024,
		1280,1536,1792,2048,
		2304,2560,2816,3072,
		3328,3584,3840,4096,
		6144,8192,10240,12288,
		14336,16384,18432,20480,
		22528,24576,26624,28672
		};

	/**
	 * Mirrors RemoteTalkThresholdCurvePeak entry for entry with the sign negated.
	 */
	public static final int[] RemoteTalkThresholdCurveTrough = {
		-256,-512,-768,-1024,
		-1280,-1536,-1792,-2048,
		-2304,-2560,-2816,-3072,
		-3328,-3584,-3840,-4096,
		-6144,-8192,-10240,-12288,
		-14336,-16384,-18432,-20480,
		-22528,-24576,-26624,-28672
		};
	/**
	 * Also 28 entries: 20 for the first twelve, then 15, 10 and 5, then 0 for the rest.
	 */
	public static final int[] RemoteOverSampleThresholdCurve = {
		20,20,20,20,
		20,20,20,20,
		20,20,20,20,
		15,10,5,0,
		0,0,0,0,
		0,0,0,0,
		0,0,0,0
	};

	TextView mAudioConfUseWebRTCStatusTV;

	/**
	 * Written by updateTextView with the current full-duplex state.
	 */
	TextView mFullDuplexStatusTV;

	SeekBar mVPSpkrPeakThresholdSeekBar;

	SeekBar mCTSpkrPeakThresholdSeekBar;

	SeekBar mVPBlindSpeakerGainSeekBar;

	SeekBar mCTBlindSpeakerGainSeekBar;

	Button mAudioToggleUseWebRTCBtn;

	Button mAudioToggleFullDuplexBtn;

	Button mSpeakerCtrlMicEnableButton;

	SeekBar mMicPercentageSeekBar;

	TextView mSpkCtrlMicStatusTV;

	/**
	 * Holds the self-talk threshold as text. It is parsed and saved only when the quit button is
	 * pressed.
	 */
	EditText mTalkThresholdValueText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_cfg);

		initControls();

	}

	/**
	 * Reads the flag from preferences rather than from a field, so after the toggle's commit it
	 * shows the new state.
	 */
	private void updateTextView() {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(ConfigAudioParam.this);
		boolean bUseFullDuplex= sharedPref.getBoolean(
				USE_FD_WHEN_POSSIBLE_KEY, USE_FD_WHEN_POSS_DEFAULT);
		if (bUseFullDuplex) {
			mFullDuplexStatusTV.setText("Full Duplex Enabled");
		} else {
			mFullDuplexStatusTV.setText("Full Duplex Disabled");
		}
	}

	private void initControls() {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(ConfigAudioParam.this);
		mVPSpkrPeakThresholdSeekBar = (SeekBar) findViewById(R.id.vp_spk_out_threshold_sb2);

		mCTSpkrPeakThresholdSeekBar = (SeekBar) findViewById(R.id.ct_spk_out_threshold_sb2);

		mTalkThresholdValueText = (EditText) findViewById(R.id.tvThreshold);

		mAudioToggleFullDuplexBtn= (Button) findViewById(R.id.btn_fulld);

		int threshold = sharedPref.getInt(SELF_TALK_LVL_INC_TH_KEY, DEFAULT_SELF_TALK_THRESHOLD);
		mTalkThresholdValueText.setText(Integer.toString(threshold,10));

		mFullDuplexStatusTV = (TextView) findViewById(R.id.textView41);
		// Each tap flips the stored flag, with a missing flag treated as USE_FD_WHEN_POSS_DEFAULT,
		// then refreshes the status text.
		mAudioToggleFullDuplexBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(ConfigAudioParam.this);
				boolean bUseFullDuplex= sharedPref.getBoolean(
						USE_FD_WHEN_POSSIBLE_KEY, USE_FD_WHEN_POSS_DEFAULT);
				SharedPreferences.Editor pEdit = sharedPref.edit();
				if (!bUseFullDuplex)
				{
					pEdit.putBoolean(USE_FD_WHEN_POSSIBLE_KEY, true);
				} else {
					pEdit.putBoolean(USE_FD_WHEN_POSSIBLE_KEY, false);
				}

				// commit stores the change before updateTextView reads it back.
				pEdit.commit();
				updateTextView();

			}

		});

		mVPSpkrPeakThresholdSeekBar = (SeekBar) findViewById(R.id.vp_spk_out_threshold_sb2);

		// A max of 27 means progress 0..27 maps to stored values 1..28.
		mVPSpkrPeakThresholdSeekBar.setMax(REMOTE_TALK_DETECT_TH_MAX-1);

		int progress = 0;

		ProjectSettingsInterface pi = (ProjectSettingsInterface)BaseActivity.getAppContext();
		// Firmware type 1 or 2 selects the tablet default, and any other type selects the VDP
		// default.
		if(pi.getVDPFirmwareType()==2 || pi.getVDPFirmwareType()==1)
			progress = sharedPref.getInt(VP_SPKR_MAX_THRES_KEY,
					VP_REMOTE_TALK_DETECT_TH_DEFAULT_TABLET);
		else
			progress = sharedPref.getInt(VP_SPKR_MAX_THRES_KEY,
					VP_REMOTE_TALK_DETECT_TH_DEFAULT_VDP);
		// Converts the stored value to progress, for example stored 5 becomes progress 4.
		progress--;
		mVPSpkrPeakThresholdSeekBar.setProgress(progress);

		mVPSpkrPeakThresholdSeekBar
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Each listener keeps its own copy, seeded from the bar. Releasing without moving the
			// thumb therefore stores the value already shown.
			int progressChanged = mVPSpkrPeakThresholdSeekBar.getProgress();

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progressChanged = progress;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(ConfigAudioParam.this);
				// For example, progress 27 gives 28, which passes the check. Only progress outside
				// 0..27 would be rejected and leave the preference unchanged.
				int offsetedValue = progressChanged + 1;
				if(offsetedValue>=REMOTE_TALK_DETECT_TH_MIN && offsetedValue<=REMOTE_TALK_DETECT_TH_MAX)
				{
					SharedPreferences.Editor edit = sharedPref.edit();
					edit.putInt(VP_SPKR_MAX_THRES_KEY, offsetedValue);
					edit.commit();
					Toast toast = Toast.makeText(ConfigAudioParam.this,
							"Threshold Spkr Level:" + offsetedValue, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		mVPBlindSpeakerGainSeekBar = (SeekBar) findViewById(R.id.vp_spk_gain_sb2);

		// Progress 0..11 maps to multipliers 1..12.
		mVPBlindSpeakerGainSeekBar.setMax((POST_PCM_AMPL_MAX-1));

		progress = sharedPref
				.getInt(VP_BLIND_SPEAKER_GAIN,
						VP_POST_PCM_AMPL_DEFAULT);

		// The default multiplier 8 becomes progress 7.
		progress--;
		mVPBlindSpeakerGainSeekBar.setProgress(progress);

		mVPBlindSpeakerGainSeekBar
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			int progressChanged = mVPBlindSpeakerGainSeekBar.getProgress();

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progressChanged = progress;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(ConfigAudioParam.this);
				int offsetedValue = progressChanged + 1;
				// A value outside 1..12 is not saved and no toast is shown.
				if (offsetedValue>=POST_PCM_AMPL_MIN && offsetedValue<=POST_PCM_AMPL_MAX)
				{
					SharedPreferences.Editor edit = sharedPref.edit();
					edit.putInt(VP_BLIND_SPEAKER_GAIN,
							offsetedValue);
					edit.commit();
					Toast toast = Toast.makeText(ConfigAudioParam.this,"Speaker Multiplier:"+offsetedValue, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		mCTSpkrPeakThresholdSeekBar = (SeekBar) findViewById(R.id.ct_spk_out_threshold_sb2);

		mCTSpkrPeakThresholdSeekBar.setMax(REMOTE_TALK_DETECT_TH_MAX-1);

		// The same firmware-type choice as for the VP threshold, applied to the CT default.
		if(pi.getVDPFirmwareType()==2 || pi.getVDPFirmwareType()==1)
			progress = sharedPref.getInt(CT_SPKR_MAX_THRES_KEY,
					CT_REMOTE_TALK_DETECT_TH_DEFAULT_TABLET);
		else
			progress = sharedPref.getInt(CT_SPKR_MAX_THRES_KEY,
					CT_REMOTE_TALK_DETECT_TH_DEFAULT_VDP);
		// Same shift as the VP bar: stored 1..28 becomes progress 0..27.
		progress--;
		mCTSpkrPeakThresholdSeekBar.setProgress(progress);

		mCTSpkrPeakThresholdSeekBar
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			int progressChanged = mCTSpkrPeakThresholdSeekBar.getProgress();

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progressChanged = progress;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(ConfigAudioParam.this);
				int offsetedValue = progressChanged + 1;
				// The same 1..28 check as the VP threshold, writing to the CT key instead.
				if (offsetedValue>=REMOTE_TALK_DETECT_TH_MIN && offsetedValue<=REMOTE_TALK_DETECT_TH_MAX)
				{
					SharedPreferences.Editor edit = sharedPref.edit();
					edit.putInt(CT_SPKR_MAX_THRES_KEY, offsetedValue);
					edit.commit();

					Toast toast = Toast.makeText(ConfigAudioParam.this,
							"Threshold Spkr Level:" + offsetedValue, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		mCTBlindSpeakerGainSeekBar = (SeekBar) findViewById(R.id.ct_spk_gain_sb2);

		// Same 1..12 multiplier mapping as the VP gain bar.
		mCTBlindSpeakerGainSeekBar.setMax(POST_PCM_AMPL_MAX-1);

		progress = sharedPref
				.getInt(CT_BLIND_SPEAKER_GAIN,
						CT_POST_PCM_AMPL_DEFAULT);

		progress--;
		mCTBlindSpeakerGainSeekBar.setProgress(progress);

		mCTBlindSpeakerGainSeekBar
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			int progressChanged = mCTBlindSpeakerGainSeekBar.getProgress();

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progressChanged = progress;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(ConfigAudioParam.this);
				int offsetedValue = progressChanged + 1;
				// A value outside 1..12 leaves CT_BLIND_SPEAKER_GAIN unchanged.
				if (offsetedValue>=POST_PCM_AMPL_MIN && offsetedValue<=POST_PCM_AMPL_MAX)
				{
					SharedPreferences.Editor edit = sharedPref.edit();
					edit.putInt(CT_BLIND_SPEAKER_GAIN,
							offsetedValue);
					edit.commit();

					Toast toast = Toast.makeText(ConfigAudioParam.this,"Speaker Multiplier:"+offsetedValue, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		
		// Quitting is the only path that saves the typed threshold. Leaving the screen any other
		// way drops edits to the text field.
		Button mQuitButton = (Button)findViewById(R.id.quit2);
		mQuitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(ConfigAudioParam.this);
				String txt = mTalkThresholdValueText.getText().toString();
				int result = -1;
				boolean bShouldSaveThresholdValue = false;
				try {
					result = Integer.parseInt(txt);
					// For example, "3000" is saved, "40000" fails the range check, and "abc"
					// throws and is caught. In the last two cases the stored value stays as it
					// was.
					if (result >=0 && result < 32768)
					{
						bShouldSaveThresholdValue = true;
					}
				} catch (NumberFormatException nfe) {
					bShouldSaveThresholdValue = false;
				}
				if(bShouldSaveThresholdValue)
				{
					SharedPreferences.Editor edit = sharedPref.edit();
					edit.putInt(SELF_TALK_LVL_INC_TH_KEY, result);
					edit.commit();
				}
				// These reads only feed the debug log. A -1 in the log marks an integer key that
				// has never been stored.
				String dAudioControlMicStr= sharedPref.getString("spk_ctrl_mic_vol_enable", "false");
				int dVPMax = sharedPref.getInt(VP_SPKR_MAX_THRES_KEY, -1);
				int dVPBlind = sharedPref.getInt(VP_BLIND_SPEAKER_GAIN, -1);
				int dCTMax = sharedPref.getInt(CT_SPKR_MAX_THRES_KEY, -1);
				int dCTBlind = sharedPref.getInt(CT_BLIND_SPEAKER_GAIN, -1);
				int dRemoteTalk = sharedPref.getInt(REMOTE_TALK_TO_KEY, -1);
				Log.d(TAG,"Showing modified value "+dAudioControlMicStr+" "+dVPMax + " "+dVPBlind+" "+dCTMax+" "+dCTBlind+ " "+dRemoteTalk);
				// Preferences are already committed at this point, so closing the activity loses
				// nothing saved.
				ConfigAudioParam.this.finish();
			}


		});
		// Show the current full duplex state
		updateTextView();

	}



}
