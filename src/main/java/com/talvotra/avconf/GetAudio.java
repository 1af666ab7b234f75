/*
 * Captures microphone audio, sends it over UDP to a remote peer and plays back audio received on
 * the same socket. StartGetAudio builds a fresh AudioProcessing and a WebRTC instance through
 * JniMethods, then starts the capture thread; the capture thread starts the receive thread after
 * its first send. The two threads share clientSocket, the stop flags and receiveBufferSetIndex,
 * which tells the capture thread that far-end audio has reached the echo canceller. Outside the
 * care-taker full-duplex mode, AudioProcessing gates the link one way at a time: it silences the
 * mic while remote talk is detected in the speaker stream, and silences the speaker otherwise.
 * StopGetAudio raises the stop flags and closes the socket, which ends both loops.
 */
package com.talvotra.avconf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvotra.config.ProjectSettingsInterface;
import com.talvotra.controller.AVConferenceMode;
import com.talvotra.controller.BaseActivity;
import com.talvotra.controller.ConfigAudioParam;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;

public class GetAudio {
	public static final int AUDIO_STREAM_MIC = 1;
	public static final int AUDIO_STREAM_SPEAKER = 0;

	private static final String SPKR_VOL_KEY = "speaker_vol";
	private static final String MIC_PERCENTAGE_KEY = "mic_percent";
	private static final String AUTO_SPKR_PREF_KEY = "auto_spk_enable";
	private static final String ENABLE_MIC_TUNE_KEY = "mic_tune_enable";
	private static final String MAX_VOL_LEVEL = "threshold_lvl";
	private static final String CLIP_MIC_LEVEL_KEY = "mic_max_clip";
	private static final String NOISE_GW_KEY = "ng_enable";
	private static final String NOISE_GW_LEVEL = "ng_lvl";

	/**
	 * The AudioProcessing constructor overwrites this static on every construction, and its value
	 * picks which branch loads the thresholds and gains.
	 */
	private static int audioParamRetrieveMode = 0;
	private static final int AUDIO_PARAM_RETRIEVE_MODE_HARDCODE = 0;
	private static final int AUDIO_PARAM_RETRIEVE_MODE_PREF = 1;
	private static final int AUDIO_PARAM_RETRIEVE_MODE_HAS = 2;

	/**
	 * AUDIO_SEND_BUFFER_COUNT is the number of slots in the captureBuffer ring. Each slot holds
	 * AUDIO_SEND_BUFFER_SIZE bytes, so 320 bytes is 160 16-bit mono samples, or 20 ms at
	 * SAMPLE_RATE 8000.
	 */
	public static int AUDIO_BUFFER_COUNT = 20;
	public static int AUDIO_SEND_BUFFER_COUNT = 60;
	public static int AUDIO_RECV_BUFFER_SIZE = 320;
	public static int AUDIO_SEND_BUFFER_SIZE = 320;
	/**
	 * When true, the capture thread writes raw PCM before and after processing under the external
	 * storage /tmp directory, and StartGetAudio opens a text log there.
	 */
	public static boolean dumpAudioFiles = true;

	/**
	 * REMOTE_DEV_CARE_TAKER together with bUseFullDuplexWhenPossible selects the WebRTC
	 * echo-cancel path and skips the half-duplex gating in AudioProcessing.
	 */
	private static int REMOTE_DEV_VISITOR_PANEL = 0;
	private static int REMOTE_DEV_CARE_TAKER = 1;

	public static boolean bUseFullDuplexWhenPossible = true;
	/**
	 * Passed as the third argument of Jni_initWebRTC in StartGetAudio.
	 */
	public static final int ECHO_TAIL_SIZE = 310;

	static final int SAMPLE_RATE = 8000;
	/**
	 * Byte size of the AudioTrack buffer used by the receive thread.
	 */
	static final int BUF_SIZE = 4096;
	static final int SAMPLE_SIZE = 2;
	static final int SAMPLE_INTERVAL = 20; // Milliseconds

	private final static String classTag = "TestAudioPlaybackActivity";
	private boolean mIsInEngMode = false;
	DataLogger dl;

	String logTag_debug = "Baldwin";
	String logTag = "GetAudio";
	String logTag_test = "Baldwin";

	int remotePort = 3030;
	int localPort = 3030;
	/**
	 * StartGetAudio sets this to true and StopGetAudio sets it to false. Both thread loops require
	 * it to be true, together with a clear bAudioThreadShouldStop.
	 */
	boolean threadStarted = false;
	boolean intercomMode;
	String serverIP;
	/**
	 * Shared by both threads. The capture thread creates it lazily, bound to localPort, and the
	 * receive thread blocks on it. Closing it in StopGetAudio makes the blocked receive throw
	 * SocketException, which ends the receive loop.
	 */
	DatagramSocket clientSocket = null;

	Thread tRecv = null;
	Thread tPRecv = null;

	Thread tCapture = null;
	Thread tPCapture = null;

	Thread tListen = null;
	int MAX_DELAY_N_SAMPLES = 50;
	int delayNSamplesToIncreaseVolume = 0;

	/**
	 * Ring of AUDIO_SEND_BUFFER_COUNT frames, indexed by captureBufferSetIndex modulo the count.
	 * It is allocated by the capture thread and set to null by StopGetAudio.
	 */
	byte[][] captureBuffer = null;
	int captureBufferSetIndex = 0;
	/**
	 * receiveBufferSetIndex counts decoded far-end packets. The capture thread runs WebRTC
	 * processing only once it is above 0.
	 */
	byte[][] receiveBuffer = null;
	int receiveBufferSetIndex = 0;

	JniMethods jni = null;
	int tailSize = 0;
	boolean useEchoCancelMaster = false;
	/**
	 * Cleared by StartGetAudio. In care-taker full-duplex mode the capture loop sets it on every
	 * frame.
	 */
	boolean farEndStartPlayAudioBuffer = false;

	ServerSocket tcpListenSocket = null;
	Socket tcpRecvSocket = null;
	FileWriter outFile = null;
	PrintWriter out = null;

	/**
	 * Volatile so that a stop request made on the caller's thread is seen by the capture and
	 * receive loops.
	 */
	volatile boolean bAudioThreadShouldStop = false;

	int mRemoteDevice = REMOTE_DEV_VISITOR_PANEL;

	Context mContext;

	// CAPTURE AUDIO THREAD //
	Runnable CaptureAudioThread = new Runnable() {
		// Capture loop per frame: read 320 bytes, dump the raw copy, run processAudioRecordBuffer
		// in place, dump the processed copy, optionally echo-cancel into outBuffer, apply the mic
		// mute, encode and send, advance the ring index, then pause 10 ms. The first pass also
		// starts the receive thread.
		@SuppressLint("NewApi")
		public void run() {
			// Init buffer here
			captureBuffer = new byte[AUDIO_SEND_BUFFER_COUNT][];
			for (int i = 0; i < AUDIO_SEND_BUFFER_COUNT; i++) {
				captureBuffer[i] = new byte[AUDIO_SEND_BUFFER_SIZE];
			}

			AudioRecord recorder = null;
			FileOutputStream dumpOStrm = null, dumpOStrm2 = null, dumpOStrm3 = null;
			boolean bDumpAudio2File = false;
			byte[] outBuffer = new byte[AUDIO_SEND_BUFFER_SIZE];
			boolean recvThreadStarted = false;
			boolean bNearEndStarted = false;
			captureBufferSetIndex = 0;

			Log.d("Anderson", "CaptureAudioThread started V4");
			try {
				try {
					InetAddress IPAddress = null;

					String fileName = "";
					try {
						if (dumpAudioFiles) {
							fileName = Environment.getExternalStorageDirectory()
									.toString() + "/tmp/nearEnd.pcm";
							String fileName2 = Environment
									.getExternalStorageDirectory().toString()
									+ "/tmp/nearEndBefore.pcm";

							dumpOStrm = new FileOutputStream(fileName);
							if (dumpOStrm != null)
								Log.d("Anderson", "File pionter OK");
							dumpOStrm2 = new FileOutputStream(fileName2);
						}
					} catch (Exception e) {
						Log.d(logTag, "File open error " + fileName);
						e.printStackTrace();
					}

					// The socket is created only when absent, so one left open from an earlier
					// start is reused. If this block throws, IPAddress keeps its null value.
					try {
						if (clientSocket == null) {
							clientSocket = new DatagramSocket(localPort);
						}
						IPAddress = InetAddress.getByName(serverIP);
					} catch (Exception e) {
						Log.d(logTag, "File open error " + fileName);
						Log2(logTag, "File open error " + fileName);
						e.printStackTrace();
						if (out != null)
							e.printStackTrace(out);
					}
					// The recorder buffer is ten times the platform minimum for 8 kHz mono 16-bit.
					// The VOICE_COMMUNICATION source is the one Android tunes for voice calls.
					int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT);

					recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, bufferSize * 10);

					recorder.startRecording();
					Calendar cTime = Calendar.getInstance();
					Calendar sTime = Calendar.getInstance();

					int cTotal = 0;
					int packetCount = 0;
					updateRemoteTalkingUI(false);
					while (true && threadStarted && (!bAudioThreadShouldStop)) {
						// Reads into slot captureBufferSetIndex % 60; for example index 61 uses
						// slot 1. The returned count is added to cTotal.
						int read = recorder
								.read(captureBuffer[captureBufferSetIndex
										% AUDIO_SEND_BUFFER_COUNT], 0,
										AUDIO_SEND_BUFFER_SIZE);
						// The pre-processing copy goes to nearEndBefore.pcm. The copy written
						// after processAudioRecordBuffer goes to nearEnd.pcm.
						if (dumpAudioFiles && dumpOStrm2 != null) {
							dumpOStrm2.write(captureBuffer[captureBufferSetIndex
									% AUDIO_SEND_BUFFER_COUNT]);
							dumpOStrm2.flush();
						}

						ap.processAudioRecordBuffer(
								captureBuffer[captureBufferSetIndex
										% AUDIO_SEND_BUFFER_COUNT], AUDIO_SEND_BUFFER_SIZE);

						if (dumpAudioFiles && dumpOStrm != null) {
							dumpOStrm.write(captureBuffer[captureBufferSetIndex
									% AUDIO_SEND_BUFFER_COUNT]);
							dumpOStrm.flush();
						}
						byte[] outBuff = captureBuffer[captureBufferSetIndex
								% AUDIO_SEND_BUFFER_COUNT];

						cTotal += read;
						packetCount++;
						// Reports about once a second. cTotal and sTime are never reset, so bps is
						// cumulative bytes times 8000 over total elapsed milliseconds: for example
						// 20480 bytes after 2000 ms gives 20480*8000/2000 = 81920. Only
						// packetCount restarts at each report.
						if ((int) (Calendar.getInstance().getTimeInMillis() - cTime
								.getTimeInMillis()) > 1000) {
							int bps = (int) ((double) cTotal * SAMPLE_RATE / (Calendar
									.getInstance().getTimeInMillis() - sTime
									.getTimeInMillis()));
							System.out.println("Bitrate: " + bps + " count: "
									+ packetCount);
							Log2(logTag, "Bitrate: " + bps + " count: " + packetCount);
							cTime = Calendar.getInstance();
							packetCount = 0;
						}

						// Care-taker full-duplex path. The first frame only sets bNearEndStarted
						// and is sent unprocessed. Later frames, once the receive thread has
						// decoded a packet, are passed through WebRTC into outBuffer, and
						// outBuffer is what gets sent.
						if (bUseFullDuplexWhenPossible
								&& mRemoteDevice == REMOTE_DEV_CARE_TAKER) {
							farEndStartPlayAudioBuffer = true;
							if (farEndStartPlayAudioBuffer) {

								if (!bNearEndStarted) {
									bNearEndStarted = true;
								} else {
									if (receiveBufferSetIndex > 0) {
										if (jni != null
												&& bUseFullDuplexWhenPossible
												&& mRemoteDevice == REMOTE_DEV_CARE_TAKER) {
											jni.Jni_processBufferWebRTC(
													captureBuffer[captureBufferSetIndex
															% AUDIO_SEND_BUFFER_COUNT],
													outBuffer);
										}
										outBuff = outBuffer;

										if (dumpAudioFiles && bDumpAudio2File) {
											dumpOStrm3.write(outBuffer);
											dumpOStrm3.flush();
										}
									}
								}
							}
						}

						// Zeroing hits whichever array outBuff points to: the ring slot, or
						// outBuffer after echo cancellation.
						if (bNeedMuteStreamMic) {
							Log.e("Anderson", "Mute on mic!!!!!!!!!!!!!!");
							for (int i = 0; i < outBuff.length; i++) {
								outBuff[i] = 0;
							}
						}
						if (true) {
							// The frame is encoded by uLawDecode.encodeULaw and sent to
							// serverIP:remotePort, which StartGetAudio stored.
							byte[] encodedata = uLawDecode.encodeULaw(outBuff,
									outBuff.length);
							if (encodedata == null)
								Log.d("GetAudio ", "encodedSendBuffer is null!!!"
										+ outBuff.length);
							DatagramPacket pack = new DatagramPacket(
									encodedata, encodedata.length, IPAddress,
									remotePort);
							clientSocket.send(pack);
						}
						// The index is advanced only after the send, so a failed send leaves it
						// unchanged. The exception jumps to the outer catch and ends the thread.
						captureBufferSetIndex++;

						try {
							// Adds a 10 ms pause after each 20 ms frame read.
							Thread.sleep(10);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Starting the receive thread only after the first successful send
						// guarantees clientSocket exists before RecvFarEndAudioThread calls
						// receive on it.
						if (!recvThreadStarted) {
							if (tRecv != null)
								tRecv.start();
							recvThreadStarted = true;
						}

					}

				} catch (Exception e) {
					Log.d(logTag, "Capture thread error HIHI ");
					e.printStackTrace();
					Log.d(logTag, "Capture thread error HIHI Done ");
					if (out != null)
						e.printStackTrace(out);
				} finally {
					try {
						if (dumpAudioFiles && dumpOStrm != null)
							dumpOStrm.close();
						if (dumpAudioFiles && dumpOStrm2 != null)
							dumpOStrm2.close();
						if (dumpAudioFiles && dumpOStrm3 != null)
							dumpOStrm3.close();
					} catch (Exception e2) {
					}
				}
			} finally {
				try {
					recorder.stop();
					recorder.release();
				} catch (Exception e) {
					Log.d(logTag,
							"Failed to release recorder: " + e.getMessage());
					Log2(logTag,
							"Failed to release recorder: " + e.getMessage());
					e.printStackTrace();
					if (out != null)
						e.printStackTrace(out);
				}
			}

		}
	};

	// RECEIVE FAR END AUDIO THREAD //
	Runnable RecvFarEndAudioThread = new Runnable() {
		// Receive loop: plays through a streaming AudioTrack at 8 kHz mono 16-bit. Each datagram
		// of up to 2048 bytes is decoded, counted, fed to WebRTC as far-end reference in
		// care-taker full-duplex mode, muted if requested, passed through blindlyAdjustVolume and
		// written to the track.
		@SuppressLint("NewApi")
		public void run() {
			AudioTrack trackplayer = new AudioTrack(
					AudioManager.STREAM_MUSIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, BUF_SIZE,
					AudioTrack.MODE_STREAM);

			trackplayer.play();
			try {
				byte[] Buffer = new byte[2048];

				new uLawDecode();
				// Stamps conversationStartTime, which starts the one-second guard used by
				// bShouldTriggerRemoteTalk and processAudioTrackBuffer.
				ap.onVideoConferenceStart();
				while (true && threadStarted && (!bAudioThreadShouldStop)) {
					DatagramPacket receivePacket = new DatagramPacket(Buffer,
							Buffer.length);

					// Blocks until a datagram arrives. Only getLength bytes are decoded, so
					// leftover bytes from an earlier, longer packet in the reused Buffer are
					// ignored.
					clientSocket.receive(receivePacket);

					byte[] receiveData = uLawDecode.decodeULaw(
							receivePacket.getData(), receivePacket.getLength());

					// Incrementing this lets the capture thread begin echo cancellation.
					receiveBufferSetIndex++;

					if (jni != null && bUseFullDuplexWhenPossible
							&& mRemoteDevice == REMOTE_DEV_CARE_TAKER) {
						jni.Jni_feedFarEndBufferWebRTC(receiveData);
					}

					if (bNeedMuteStreamSpeaker) {
						for (int i = 0; i < receiveData.length; i++) {
							receiveData[i] = 0;
						}
					}

					// Applied to every packet before playback, regardless of mode.
					ap.blindlyAdjustVolume(receiveData, receiveData.length);
					trackplayer.write(receiveData, 0, receiveData.length);
				}
			} catch (SocketException se) {
				Log.e(logTag_debug, "SocketException: " + se.toString());
			} catch (IOException ie) {
				Log.e(logTag_debug, "IOException" + ie.toString());
			} finally {
				// Stops and releases the track however the loop ended, including after the
				// SocketException raised by StopGetAudio closing the socket.
				trackplayer.stop();
				trackplayer.release();
			}
		}
	};

	/**
	 * C'TOR
	 */
	public GetAudio(Context context, int avdpType) {
		delayNSamplesToIncreaseVolume = 0;
		// mContext must be set before AudioProcessing is built, because its constructor reads
		// preferences through it.
		mContext = context;
		// This AudioProcessing reads mRemoteDevice before the lines below assign it, so it sees
		// the field's initial visitor-panel value. StartGetAudio builds a new one after the mode
		// is set.
		ap = new AudioProcessing();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		useEchoCancelMaster = preferences.getBoolean("use_webrtc", false);

		// MODE_VIDEO_DOOR_PHONE selects visitor-panel handling. Every other type selects
		// care-taker handling.
		if (avdpType == AVConferenceMode.MODE_VIDEO_DOOR_PHONE) {
			mRemoteDevice = REMOTE_DEV_VISITOR_PANEL;
		} else {
			mRemoteDevice = REMOTE_DEV_CARE_TAKER;
		}
		Log.d("Anderson", "GetAudioNoHAServer constructor called , useEchoCancelMaster is " + useEchoCancelMaster);
	}

	/**
	 * Casts mContext to AVConferenceMode, so the context given to the constructor must be that
	 * activity. The method is synchronized because it is called from the audio threads.
	 */
	public synchronized void updateRemoteTalkingUI(boolean bVisible){
		if (mContext != null){
			AVConferenceMode uiActivity = (AVConferenceMode)mContext;
			uiActivity.setRemoteTalkingVisible(bVisible);
		}
	}
	
	public AudioProcessing getAudioProcessingObj() {
		return ap;
	}

	/**
	 * Audio Processing related functions.
	 */
	public class AudioProcessing {

		/**
		 * AudioProcessing holds the gating state shared by the mic path (processAudioRecordBuffer)
		 * and the speaker path (processAudioTrackBuffer).
		 */
		public static final boolean bEnableVoiceLevelStat = true;
		/**
		 * Enables the self-talk level check in processAudioRecordBuffer. In the preference branch
		 * it is true for visitor panel and false for care taker.
		 */
		public boolean bEnableAutoTunedThresholdFeature = true;
		

		private boolean bNeedMicTuningFromSpeaker;
		private boolean bNeedAdjustSpkrPercentage;
		private boolean bNeedEnableMicTuning;
		private boolean bNeedEnableNoiseGateway;

		/**
		 * Number of per-frame averages combined before each self-talk decision.
		 */
		private final int AVG_PCM_OUT_NUM_SAMPLES = 5;
		int numOfSamplesInAvgBuffer = 0;
		int[] avgSamplingbuffer;
		int currentSampledAvgMicPCMValue = 0;

		/**
		 * Threshold index used in place of speakerThreshold while bShouldTriggerHigherThreshold is
		 * set and bForbidIncThreshold is clear.
		 */
		int increasedThresholdValue = 0;
		private long increaseThresholdStartTime = 0;
		private boolean bForbidIncThreshold = false;

		private int micPercentage;
		private int reducedSpeakerPercentage;
		private int thresholdTriggerMicLower;
		private int thresholdTriggerSpkrLower;
		private int micClipLevel;

		private int noiseGatewayLevel;

		private boolean bShouldTriggerHigherThreshold;
		private boolean lwrMicVolTriggered;
		private boolean lwrSpeakerVolTriggered;

		private long conversationStartTime;

		private long micVolTuneDownStartTime;
		private long spkVolTuneDownStartTime;
		/**
		 * One-based index into the ConfigAudioParam threshold curves; readers subtract 1, so it
		 * must be at least 1.
		 */
		private int speakerThreshold;
		private int remoteTalkTimeout;

		private int selfTalkThreshold;
		private boolean bEnableRampUpOnDirSwitch = true;
		private long rampUpStartTime = 0;
		private long rampUpStartTimeFromVDP = 0;

		/**
		 * Multiplier applied to far-end samples in processAudioTrackBuffer. It can be replaced at
		 * runtime through setBlindSpeakerGain.
		 */
		private int blindSpeakerGain;

		/**
		 * Firmware types 1 and 2 select the tablet defaults and the care-taker gain divisor. The
		 * value is refreshed from ProjectSettingsInterface at the end of the constructor.
		 */
		int cachedFirmwareType;

		/**
		 * c'tor Automatically load shared preferences.
		 */
		public AudioProcessing() {
			numOfSamplesInAvgBuffer = 0;
			bShouldTriggerHigherThreshold = false;
			bForbidIncThreshold = false;
			increaseThresholdStartTime = 0;

			numOfSamplesInAvgBuffer = 0;
			avgSamplingbuffer = new int[AVG_PCM_OUT_NUM_SAMPLES];

			reducedSpeakerPercentage = 100;
			thresholdTriggerSpkrLower = 7;
			noiseGatewayLevel = 0;

			lwrSpeakerVolTriggered = false;
			spkVolTuneDownStartTime = 0;

			bEnableRampUpOnDirSwitch = true;
			rampUpStartTime = 0;
			rampUpStartTimeFromVDP = 0;

			lwrMicVolTriggered = false;
			bForbidIncThreshold = false;
			bShouldTriggerHigherThreshold = false;
			increaseThresholdStartTime = 0;

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			// The mode is fixed to PREF here, so the preference branch below is the one taken.
			audioParamRetrieveMode = AUDIO_PARAM_RETRIEVE_MODE_PREF;
			cachedFirmwareType = 3;

			if (audioParamRetrieveMode == AUDIO_PARAM_RETRIEVE_MODE_HAS) {
				bNeedMicTuningFromSpeaker = true;

			} else if (audioParamRetrieveMode == AUDIO_PARAM_RETRIEVE_MODE_PREF) {
				Log.d("Anderson", "Using Preference type audio Settings ");
				bNeedMicTuningFromSpeaker = true;

				// Visitor panel enables the self-talk threshold raise and reads the vp_ keys.
				// Firmware type 1 or 2 chooses the tablet default threshold.
				if (mRemoteDevice == REMOTE_DEV_VISITOR_PANEL) {
					bEnableAutoTunedThresholdFeature = true;
					ProjectSettingsInterface settings = (ProjectSettingsInterface) BaseActivity
							.getAppContext();
					if (settings.getVDPFirmwareType() == 2
							|| settings.getVDPFirmwareType() == 1) {
						speakerThreshold = preferences.getInt(
								"vp_spk_max_thres", ConfigAudioParam.VP_REMOTE_TALK_DETECT_TH_DEFAULT_TABLET);
					} else {
						speakerThreshold = preferences.getInt(
								"vp_spk_max_thres", ConfigAudioParam.VP_REMOTE_TALK_DETECT_TH_DEFAULT_VDP);
					}
					blindSpeakerGain = preferences.getInt("vp_blind_spk_gain",
							ConfigAudioParam.VP_POST_PCM_AMPL_DEFAULT);
				} else {
					bEnableAutoTunedThresholdFeature = false;
					ProjectSettingsInterface settings = (ProjectSettingsInterface) BaseActivity
							.getAppContext();
					if (settings.getVDPFirmwareType() == 2
							|| settings.getVDPFirmwareType() == 1) {
						speakerThreshold = preferences.getInt(
								"ct_spk_max_thres", ConfigAudioParam.CT_REMOTE_TALK_DETECT_TH_DEFAULT_TABLET);
					} else {
						speakerThreshold = preferences.getInt(
								"ct_spk_max_thres", ConfigAudioParam.CT_REMOTE_TALK_DETECT_TH_DEFAULT_VDP);
					}
					blindSpeakerGain = preferences.getInt("ct_blind_spk_gain",
							ConfigAudioParam.CT_POST_PCM_AMPL_DEFAULT);
				}

				// Both device types read these two keys.
				selfTalkThreshold = preferences.getInt(
						"self_talk_lvl_inc_th_key", ConfigAudioParam.DEFAULT_SELF_TALK_THRESHOLD);
				remoteTalkTimeout = preferences.getInt("rm_talk_to", ConfigAudioParam.REMOTE_TALK_TIMEOUT_DEFAULT);

				useEchoCancelMaster = preferences.getBoolean("use_webrtc",
						false);

			} else {
				Log.d("Anderson", "Using Hardcoded Audio Settings!");
				bNeedMicTuningFromSpeaker = true;

				if (mRemoteDevice == REMOTE_DEV_VISITOR_PANEL) {
					ProjectSettingsInterface settings = (ProjectSettingsInterface) BaseActivity
							.getAppContext();
					if (settings.getVDPFirmwareType() == 2
							|| settings.getVDPFirmwareType() == 1) {
						speakerThreshold = 1;
					} else {
						speakerThreshold = 1;
					}
					blindSpeakerGain = 8;
				} else {
					ProjectSettingsInterface settings = (ProjectSettingsInterface) BaseActivity
							.getAppContext();
					if (settings.getVDPFirmwareType() == 2
							|| settings.getVDPFirmwareType() == 1) {
						speakerThreshold = 1;
					} else {
						speakerThreshold = 1;
					}

					blindSpeakerGain = 8;
				}
				selfTalkThreshold = 3000;
				remoteTalkTimeout = 5;
				useEchoCancelMaster = false;
			}

			ProjectSettingsInterface settings = (ProjectSettingsInterface) BaseActivity
					.getAppContext();
			cachedFirmwareType = settings.getVDPFirmwareType();

			Log.d("AudioProcess2", " " + bNeedMicTuningFromSpeaker + " "
					+ speakerThreshold + " " + remoteTalkTimeout + " "
					+ blindSpeakerGain);
		}

		public void setBlindSpeakerGain(int value) {
			blindSpeakerGain = value;
		}

		/**
		 * Returns at once in care-taker full-duplex mode. Otherwise it estimates the mic level for
		 * the self-talk threshold raise, releases the mic gate 500 ms after the last remote-talk
		 * hit, then zeroes the frame while gated or scales it by the ramp-up factor.
		 */
		public void processAudioRecordBuffer(byte[] bufferRead, int len) {
			if ((bUseFullDuplexWhenPossible && mRemoteDevice == REMOTE_DEV_CARE_TAKER)) {
				return;
			}
			if (bEnableAutoTunedThresholdFeature) {

				int intOutput = 0;
				for (int i = 0; i < bufferRead.length; i += 2) {
					// Rebuilds each little-endian 16-bit sample from its two bytes and adds its
					// absolute value.
					short ushort = (short) (((bufferRead[i + 1] & 0xFF) << 8) | (bufferRead[i] & 0xFF));
					if (ushort < 0)
						intOutput += 0 - ushort;
					else
						intOutput += ushort;
				}

				// Divides by the byte count, not the sample count. For example, 160 samples of
				// magnitude 1000 give 160000 / 320 = 500.
				int avgSample = (intOutput / bufferRead.length);

				avgSamplingbuffer[numOfSamplesInAvgBuffer
						% AVG_PCM_OUT_NUM_SAMPLES] = avgSample;
				numOfSamplesInAvgBuffer++;

				// Decides once every fifth frame, using the mean of the five stored averages.
				// Above selfTalkThreshold it raises the remote-talk threshold and restamps the
				// time. The raise is dropped at the first check without self talk that comes more
				// than 1000 ms after the last detection.
				if (numOfSamplesInAvgBuffer % AVG_PCM_OUT_NUM_SAMPLES == 0) {
					boolean bSelfTalkDetected = false;
					int pcmLevel = 0;

					for (int i = 0; i < AVG_PCM_OUT_NUM_SAMPLES; i++) {
						pcmLevel += avgSamplingbuffer[i];
					}
					pcmLevel /= AVG_PCM_OUT_NUM_SAMPLES;

					if (pcmLevel > selfTalkThreshold) {
						bSelfTalkDetected = true;
						currentSampledAvgMicPCMValue = pcmLevel;
					}

					if (bSelfTalkDetected) {
						increasedThresholdValue = ThresholdValueParam.getIncreasedThresholdValue(currentSampledAvgMicPCMValue
								- selfTalkThreshold);
						bShouldTriggerHigherThreshold = true;
						increaseThresholdStartTime = System
								.currentTimeMillis();

						if (lwrMicVolTriggered) {

						} else {
							if (bForbidIncThreshold) {
								bForbidIncThreshold = false;
							}
						}
					} else {
						if (!bSelfTalkDetected && bShouldTriggerHigherThreshold) {
							if (System.currentTimeMillis() > increaseThresholdStartTime + 1000L) {
								bShouldTriggerHigherThreshold = false;
							}
						}
					}
				}
			}

			// micVolTuneDownStartTime is refreshed by each remote-talk hit in
			// processAudioTrackBuffer, so the gate lifts 500 ms after the last hit. Lifting it
			// hides the indicator and starts the mic ramp-up.
			if (lwrMicVolTriggered) {
				long cTime = System.currentTimeMillis();
				if (cTime > micVolTuneDownStartTime + 500L) {
					Log.d("Anderson",
							"NORMAL MIC GAIN!$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
					bForbidIncThreshold = false;
					updateRemoteTalkingUI(false);
					rampUpStartTimeFromVDP = System.currentTimeMillis(); // started
																			// ramp
																			// up
																			// feature.

					lwrMicVolTriggered = false;
				}
			}

			// While gated the whole mic frame is silenced. Otherwise samples are scaled by
			// RampUpDivisor/10, which stays 10 (unchanged) until the gate has lifted once.
			if (bNeedMicTuningFromSpeaker) {
				if (lwrMicVolTriggered) {
					for (int i = 0; i < bufferRead.length; i += 2) {
						bufferRead[i] = 0;
						bufferRead[i + 1] = 0;
					}
				} else {
					int RampUpDivisor = 10;

					if (bEnableRampUpOnDirSwitch
							&& rampUpStartTimeFromVDP != 0) {
						long timePassed = System.currentTimeMillis()
								- rampUpStartTimeFromVDP;
						// During the first RAMP_UP_FULL_AFTER ms after release, the gain climbs in
						// tenths. At 45 percent of that time the divisor is 4, so a sample of 1000
						// becomes 400.
						if (timePassed < ConfigAudioParam.RAMP_UP_FULL_AFTER) {
							// Ramp up lasts one second
							long rampUpLength = ConfigAudioParam.RAMP_UP_FULL_AFTER;
							RampUpDivisor = getNum10PercentDivisor(
									rampUpLength, timePassed);
							Log.d("Anderson", "RAMP UP divisor " + RampUpDivisor
									+ " " + rampUpLength + " " + timePassed);
						}
					}

					for (int index = 0; index < bufferRead.length; index += 2) {
						short ret = (short) (((bufferRead[index + 1] & 0xFF) << 8) | (bufferRead[index] & 0xFF));
						int val = ret;
						val = val * RampUpDivisor / 10;
						// Clamps to ±32767 before the result is narrowed back to a short.
						if (val > 32767)
							val = 32767;
						if (val < -32767)
							val = -32767;
						ret = (short) val;
						bufferRead[index] = (byte) (ret & (0xff));
						bufferRead[index + 1] = (byte) ((ret >> 8) & (0xff));
					}
				}
			}
		}

		/**
		 * Doubles every sample whose magnitude is below 16384 and leaves larger ones untouched, so
		 * there is no clipping: 10000 becomes 20000, and 20000 stays 20000. It works over the
		 * whole array; len is not read.
		 */
		public void blindlyAdjustVolume(byte[] bufferRead, int len) {

			for (int i = 0; i < bufferRead.length; i += 2) {
				short ret = (short) (((bufferRead[i + 1] & 0xFF) << 8) | (bufferRead[i] & 0xFF));
				if (ret < 16384 && ret > -16384) // soft-gain update
				{
					ret *= 2;
					bufferRead[i] = (byte) (ret & (0xff));
					bufferRead[i + 1] = (byte) ((ret >> 8) & (0xff));
				}
			}
		}

		/**
		 * For each curve level i, counts samples outside [trough[i], peak[i]]. It returns the
		 * highest index k of at least 1 whose count does not exceed
		 * RemoteOverSampleThresholdCurve[k], or 0 if none qualify. The result is a zero-based
		 * array index.
		 */
		public int getWhatThresholdCanCoverFeedback(byte[] bufferRead) {
			
			int measureArraySize = ConfigAudioParam.RemoteTalkThresholdCurvePeak.length;
			int[] numOfOverSampledCounterArray = new int[measureArraySize];
			
			//init counter array
			for (int z = 0; z < measureArraySize; z++)
				numOfOverSampledCounterArray[z] = 0;
			
			for (int i = 0; i < measureArraySize; i++) {
				for (int j = 0; j < bufferRead.length; j += 2) {
					short talkPeakUpper = (short) ConfigAudioParam.RemoteTalkThresholdCurvePeak[i];
					short talkPeakLower = (short) ConfigAudioParam.RemoteTalkThresholdCurveTrough[i];

					short ret = (short) (((bufferRead[j + 1] & 0xFF) << 8) | (bufferRead[j] & 0xFF));
					if (ret > talkPeakUpper || ret < talkPeakLower) {
						numOfOverSampledCounterArray[i]++;
					}
				}
			}
			int largestThresholdEnabled = 0;
			for (int k = 1; k < measureArraySize; k++) {
				if (numOfOverSampledCounterArray[k] <= ConfigAudioParam.RemoteOverSampleThresholdCurve[k]) {
					largestThresholdEnabled = k;
				}
			}
			return largestThresholdEnabled;
		}

		/**
		 * Picks a threshold index, either speakerThreshold or the raised value, and looks up the
		 * band at that index minus 1. It returns false during the first second after conversation
		 * start; otherwise true when more samples fall outside the band than the curve's limit
		 * allows.
		 */
		public boolean bShouldTriggerRemoteTalk(byte[] bufferRead) {

			int numOfOverSampledCounter = 0;
			int talkPeakUpper;
			int talkPeakLower;
			short smallest = 0;
			int speakerThresToUse = speakerThreshold;

			if (bShouldTriggerHigherThreshold) {
				if (!bForbidIncThreshold) {
					speakerThresToUse = increasedThresholdValue; // use
																	// increased
																	// threshold
					if (speakerThresToUse >= ConfigAudioParam.RemoteTalkThresholdCurvePeak.length) {
						// Clamps to length-1, and the lookup below subtracts 1 again. With
						// 20-entry curves, a raised value of 27 would read index 18.
						speakerThresToUse = ConfigAudioParam.RemoteTalkThresholdCurvePeak.length - 1;
					}
				}
			}

			talkPeakUpper = (short) ConfigAudioParam.RemoteTalkThresholdCurvePeak[speakerThresToUse - 1];
			talkPeakLower = (short) ConfigAudioParam.RemoteTalkThresholdCurveTrough[speakerThresToUse - 1];

			if (conversationStartTime != 0
					&& System.currentTimeMillis() - conversationStartTime < 1000) {
				return false; // do not trigger remote talk because of this
								// guard code.
			} else {
				for (int i = 0; i < bufferRead.length; i += 2) {
					short ret = (short) (((bufferRead[i + 1] & 0xFF) << 8) | (bufferRead[i] & 0xFF));
					if (ret > talkPeakUpper || ret < talkPeakLower) {
						numOfOverSampledCounter++;
						if (smallest < ret || smallest > ret)
							smallest = ret;
					}

				}
				return (numOfOverSampledCounter > ConfigAudioParam.RemoteOverSampleThresholdCurve[speakerThresToUse - 1]) ? true
						: false;


			}
		}
		/**
		 * Same outside-band count as bShouldTriggerRemoteTalk, but always at speakerThreshold and
		 * without the start-up guard.
		 */
		public int getNumberOfOverThresholdFromThisPacket(byte[] bufferRead) {
			
			int numOfOverSampledCounter = 0;
			int talkPeakUpper;
			int talkPeakLower;
			
			talkPeakUpper = (short) ConfigAudioParam.RemoteTalkThresholdCurvePeak[speakerThreshold - 1];
			talkPeakLower = (short) ConfigAudioParam.RemoteTalkThresholdCurveTrough[speakerThreshold - 1];

			for (int i = 0; i < bufferRead.length; i += 2) {
				short ret = (short) (((bufferRead[i + 1] & 0xFF) << 8) | (bufferRead[i] & 0xFF));
				if (ret > talkPeakUpper || ret < talkPeakLower) {
					numOfOverSampledCounter++;
				}
			}
			return numOfOverSampledCounter;
		}

		/**
		 * Called by the receive thread before its loop.
		 */
		public void onVideoConferenceStart() {
			conversationStartTime = System.currentTimeMillis();
			rampUpStartTime = System.currentTimeMillis();
		}

		/**
		 * Maps the elapsed fraction to whole tenths, from 0 to 10, rounding down. For example, 370
		 * of 1000 gives 0.37, which returns 3.
		 */
		private int getNum10PercentDivisor(long fullDuration, long timePassed) {
			float fullInFloat = fullDuration;
			float passedInFloat = timePassed;
			float percentage = passedInFloat / fullInFloat;
			return percentage >= 1 ? 10
					: percentage >= 0.9 ? 9
							: percentage >= 0.8 ? 8
									: percentage >= 0.7 ? 7
											: percentage >= 0.6 ? 6
													: percentage >= 0.5 ? 5
															: percentage >= 0.4 ? 4
																	: percentage >= 0.3 ? 3
																			: percentage >= 0.2 ? 2
																					: percentage >= 0.1 ? 1
																							: 0;
		}

		/**
		 * Speaker-side processing. Care-taker full duplex only applies gain and returns. Otherwise
		 * remote-talk detection arms the mic gate, the speaker stays silent unless the gate is
		 * active, and the first second after start is muted.
		 */
		public void processAudioTrackBuffer(byte[] bufferRead, int len) {
			//DataLogger info stat variable
			int addedPCMValue = 0;
			int highestPCMValue = 0;
			int numberOfOverThresholdSample = 0;
			
			if (mRemoteDevice == REMOTE_DEV_CARE_TAKER
					&& bUseFullDuplexWhenPossible) {
				
				// The divisor is 1 unless firmware type is 1 or 2. With gain 8 and divisor 1, 2000
				// becomes 16000 and 5000 clamps to 32767.
				int cachedFirmware = 1;
				if (cachedFirmwareType == 1 || cachedFirmwareType == 2)
					cachedFirmware = ConfigAudioParam.CARETAKER_TABLET_GAIN_DIVISOR;
					
				
				for (int i = 0; i < bufferRead.length; i += 2) {
					short ret = (short) (((bufferRead[i + 1] & 0xFF) << 8) | (bufferRead[i] & 0xFF));
					int val = ret;
					val = blindSpeakerGain * val / cachedFirmware;

					if (val > 32767)
						val = 32767;
					if (val < -32767)
						val = -32767;
					ret = (short) val;
					bufferRead[i] = (byte) (ret & (0xff));
					bufferRead[i + 1] = (byte) ((ret >> 8) & (0xff));
				}
				
				

				return;
			}

			if (bNeedMicTuningFromSpeaker) {
				// The first hit gates the mic, blocks the self-talk threshold raise and shows the
				// remote-talk indicator. Every hit refreshes micVolTuneDownStartTime, which keeps
				// the gate open for another 500 ms.
				if (bShouldTriggerRemoteTalk(bufferRead)) {
					if (lwrMicVolTriggered) {// mic volume already lowered!
					} else {
						Log.d("Anderson",
									"REDUCED MIC GAIN!#######################################################");
						int NOOvers = getNumberOfOverThresholdFromThisPacket(bufferRead);
						Log.d("Anderson ", " Overthreshold " + NOOvers + " of " + bufferRead.length);
						bForbidIncThreshold = true;
						
						lwrMicVolTriggered = true;
						updateRemoteTalkingUI(true);
						rampUpStartTime = System.currentTimeMillis();
					}
					micVolTuneDownStartTime = System.currentTimeMillis();
				}
			}

			// Passes the block length along with the stat locals, which still hold their initial
			// zeros here.
			if(mIsInEngMode){
				dl.enqueueValueOfThisBlock(addedPCMValue, bufferRead.length, highestPCMValue, numberOfOverThresholdSample);
			}
				
			
			// speaker only plays while remote talk is detected
			if (bNeedMicTuningFromSpeaker) {
				if (!lwrMicVolTriggered) {
					for (int i = 0; i < bufferRead.length; i += 2) {
						bufferRead[i] = 0;
						bufferRead[i + 1] = 0;
					}
				} else {
					int RampUpDivisor = 10;
					int cachedFirmware = 1;
					if (mRemoteDevice == REMOTE_DEV_CARE_TAKER &&
						(cachedFirmwareType == 1 || cachedFirmwareType == 2)) {
						
						cachedFirmware = ConfigAudioParam.CARETAKER_TABLET_GAIN_DIVISOR;
					}

					for (int index = 0; index < bufferRead.length; index += 2) {
						short ret = (short) (((bufferRead[index + 1] & 0xFF) << 8) | (bufferRead[index] & 0xFF));
						int val = ret;
						val = blindSpeakerGain * val * RampUpDivisor / 10 / cachedFirmware;
						if (val > 32767)
							val = 32767;
						if (val < -32767)
							val = -32767;
						ret = (short) val;
						bufferRead[index] = (byte) (ret & (0xff));
						bufferRead[index + 1] = (byte) ((ret >> 8) & (0xff));
					}
				}
			}

			// Mutes the first second after onVideoConferenceStart, then resets the start time to
			// 0. That reset also ends the guard in bShouldTriggerRemoteTalk.
			if (conversationStartTime != 0) {
				if (System.currentTimeMillis() - conversationStartTime < 1000) {
					// suppress speaker for the first second, because of false
					// positive
					for (int i = 0; i < bufferRead.length; i += 2) {
						bufferRead[i] = 0;
						bufferRead[i + 1] = 0;
					}
				} else {
					conversationStartTime = 0;
				}
			}
		}
	}

	private static class ThresholdValueParam {

		private static final int[] pcmOffsetArray = { 500, 1000, 1500, 2000 };
		private static final int[] increasedThresholdOffsetArray = { 14, 14, 14, 14 };

		/**
		 * Returns 27 for every offset.
		 */
		public static int getIncreasedThresholdValue(int PCMDataOffsetValue) {
			return 27;
		}
	}

	/**
	 * Replaced on each StartGetAudio. Both threads reach it through this field.
	 */
	AudioProcessing ap;

	@Override
	protected void finalize() throws Throwable {
		// Runs StopGetAudio when the garbage collector finalizes the instance.
		StopGetAudio();
		super.finalize();
	}

	/**
	 * Order matters: AudioProcessing is rebuilt so that it reads the current mRemoteDevice, the
	 * flags are reset before threads start, and WebRTC is initialized with 8000 Hz, 320-byte
	 * frames and ECHO_TAIL_SIZE before the capture thread can call it.
	 */
	public void StartGetAudio(int TailSize, String ServerIP, int port,
			boolean UseEchoCancel,
			boolean IntercomMode, boolean bEngMode) {

		ap = new AudioProcessing();

		mIsInEngMode = bEngMode;
		if (mIsInEngMode)
			dl = new DataLogger(mContext);
		bAudioThreadShouldStop = false;
		Log.e(logTag_test, "Baldwin check start get audio 1");

		delayNSamplesToIncreaseVolume = 0;
		// The log writer is opened once and kept until StopGetAudio, so exception traces from both
		// threads can be written to it.
		if (out == null && dumpAudioFiles) {
			// Create Audio log file
			try {
				String fileName = Environment
						.getExternalStorageDirectory().toString()
						+ "/tmp/audioLog.txt";
				outFile = new FileWriter(fileName);
				out = new PrintWriter(outFile);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Earlier sockets are closed here only when a listener thread exists. Otherwise a leftover
		// clientSocket is reused by the capture thread.
		if (tListen != null) {
			if(tListen != null)
                tListen.interrupt();
            try {
                Thread.sleep(100);
            } catch (Exception e) {

            }

			// Close all sockets here if listener thread already exists

			try {
				if (clientSocket != null) {
					clientSocket.close();
					clientSocket.disconnect();
					clientSocket = null;
					Log.d(logTag, "UDP socket closed in main thread");
					Log2(logTag, "UDP socket closed in main thread");
				}
			} catch (Exception e) {
				Log.d(logTag, "UDP socket close error: " + e.getMessage());
				Log2(logTag, "UDP socket close error: " + e.getMessage());
			}

			// Close all TCP sockets
			try {
				if (tcpRecvSocket != null) {
					tcpRecvSocket.close();
					tcpRecvSocket = null;
					Log.d(logTag, "TCP Send/Recv socket closed");
					Log2(logTag, "TCP Send/Recv socket closed");
				}
			} catch (Exception e) {
				Log.d(logTag,
						"TCP Send/Recv socket close error: " + e.getMessage());
				Log2(logTag, "TCP Send/Recv socket close error: "
						+ e.getMessage());
			}

			try {
				if (tcpListenSocket != null) {
					tcpListenSocket.close();
					tcpListenSocket = null;
					Log.d(logTag, "TCP Listen Socket closed");
					Log2(logTag, "TCP Listen Socket closed");
				}

			} catch (Exception e) {
				Log.d(logTag,
						"TCP Listen socket close error: " + e.getMessage());
				Log2(logTag,
						"TCP Listen socket close error: " + e.getMessage());

			}
		}

		intercomMode = IntercomMode;
		threadStarted = true;
		farEndStartPlayAudioBuffer = false;

		serverIP = ServerIP;
		remotePort = port;
		jni = new JniMethods();
		jni.Jni_initWebRTC(SAMPLE_RATE, 320, ECHO_TAIL_SIZE);

		tCapture = new Thread(CaptureAudioThread);

		// Created here but started by the capture thread after its first send.
		tRecv = new Thread(RecvFarEndAudioThread);
		captureBufferSetIndex = 0;

		tCapture.start();

	}

	public void StopGetAudio() {
		// The threads are not joined. They exit on their own when they next check the flags, or
		// when receive fails on the closed socket.
		bAudioThreadShouldStop = true;
		threadStarted = false;

		if(tListen != null)
			tListen.interrupt();
        try{
            Thread.sleep(100);
        } catch (Exception e) {

        }

		// Close all sockets here
		try {
			// Closing the UDP socket is what unblocks the receive thread's pending receive.
			if (clientSocket != null) {
				clientSocket.close();
				clientSocket.disconnect();
				clientSocket = null;
				Log.d(logTag, "all socket closed");
				Log2(logTag, "all socket closed");
			}
		} catch (Exception e) {
			Log.d(logTag, "client socket close error: " + e.getMessage());
			Log2(logTag, "client socket close error: " + e.getMessage());
		}

		try {
			if (tcpRecvSocket != null) {
				tcpRecvSocket.close();
				tcpRecvSocket = null;
				Log.d(logTag, "TCP Send/Recv socket closed");
				Log2(logTag, "TCP Send/Recv socket closed");
			}
		} catch (Exception e) {
			Log.d(logTag,
					"TCP Send/Recv socket close error: " + e.getMessage());
			Log2(logTag,
					"TCP Send/Recv socket close error: " + e.getMessage());
		}

		try {
			if (tcpListenSocket != null) {
				tcpListenSocket.close();
				tcpListenSocket = null;
				Log.d(logTag, "TCP Listen Socket closed");
				Log2(logTag, "TCP Listen Socket closed");
			}

		} catch (Exception e) {
			Log.d(logTag, "TCP Listen socket close error: " + e.getMessage());
			Log2(logTag, "TCP Listen socket close error: " + e.getMessage());
		}
		tRecv = null;
		tPRecv = null;
		tCapture = null;
		tPCapture = null;

		captureBuffer = null;
		captureBufferSetIndex = 0;
		receiveBuffer = null;
		receiveBufferSetIndex = 0;
		// Releases the native WebRTC state created in StartGetAudio. A later StartGetAudio creates
		// a new one.
		if (jni != null)
			jni.Jni_destroyWebRTC();
		jni = null;
		if (out != null) {
			try {
				out.close();
				outFile.close();
				out = null;
				outFile = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The body is empty, so messages passed here are discarded.
	 */
	void Log2(String LogTag, String Msg) {
	}

	public void setMuteStream(int streamType, boolean bSetMute) {

	}

	/**
	 * The capture loop reads the mic flag and the receive loop reads the speaker flag; when set,
	 * each zeroes its frame before sending or playing it.
	 */
	private boolean bNeedMuteStreamSpeaker = false;
	private boolean bNeedMuteStreamMic = false;

	/**
	 * Forwards only when an AudioProcessing exists. A later StartGetAudio builds a new one that
	 * reloads the gain from preferences.
	 */
	public void setBlindSpeakerGain(int value) {
		if (ap != null) {
			Log.d("Anderson", "Calling ap.setBlindSpeakerGain " + value);
			ap.setBlindSpeakerGain(value);
		}
	}

	/**
	 * Collects per-block stats into 50-slot arrays. Once all 50 slots are filled, it logs a
	 * summary, pushes it to the activity's UI and starts over.
	 */
	public class DataLogger {

		int[] logger;
		int[] maxSampleLogger;
		int[] numOfSampleOverThresholdArr;
		AVConferenceMode activity;

		int sampleCounter = 0;

		public DataLogger(Context ctx) {
			logger = new int[50];
			maxSampleLogger = new int[50];
			numOfSampleOverThresholdArr = new int[50];
			activity = (AVConferenceMode)ctx;
			sampleCounter =0;
		}

		public void enqueueValueOfThisBlock(int totalVal, int numOfSamples,
				int maxValue, int numOfSampleOverThreshold) {

			if (sampleCounter < logger.length) {
				// For example, a totalVal of 64000 stores 64000 / 160 / 2 = 200.
				logger[sampleCounter] = totalVal / 160 / 2;
				maxSampleLogger[sampleCounter] = maxValue;
				numOfSampleOverThresholdArr[sampleCounter] = numOfSampleOverThreshold;
				sampleCounter ++;
			}

			if (sampleCounter >= logger.length) {
				int gTotal = 0;
				int average = 0;
				int gCalMaxValue = 0;
				int calMaxValue = 0;	//biggest sample
				int numOverOverSample = 0;
				for (int i = 0; i < logger.length; i++) {
					gTotal += logger[i];
				}
				// Both the average and the maximum are divided by 2048 before display. A grand
				// total of 102400 over 50 entries gives an average of 1.
				average = gTotal / logger.length / 2048;
				for(int i = 0; i < logger.length; i ++){
					if(calMaxValue <= maxSampleLogger[i])
						calMaxValue = maxSampleLogger[i];
				}
				for(int i = 0; i < logger.length; i++){
					numOverOverSample += numOfSampleOverThresholdArr[i];
				}
				calMaxValue /= 2048;
				
				String displayStr = "T:"	+ new Integer(gTotal).toString() 
						+ " G:" + new Integer(gCalMaxValue).toString() 
						+ " A:"	+ new Integer(average).toString()
						+ " M:"	+ new Integer(calMaxValue).toString()
						+ " O:"	+ new Integer(numOverOverSample).toString();

				Log.d("Statistics", displayStr);
				if (activity != null)
					activity.updateUIForSampleValue(displayStr);
				sampleCounter = 0;
			}
		}
	}
}
