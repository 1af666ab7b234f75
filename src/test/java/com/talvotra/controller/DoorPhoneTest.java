/*
 * Drives the video door phone end to end with a DoorPhoneUnit connected to the test's cloud
 * server. The unit rings, the listener service that sign-in starts opens the call screen, and the
 * test answers, talks, unlocks and hangs up through that screen's tagged action buttons. The
 * microphone is fed a fixed tone and every buffer the app writes to an AudioTrack is captured, so
 * audio is checked in both directions by comparing exact mu-law frames and decoded PCM samples.
 * Further tests cover caretaker calls both ways, busy or taken calls, a screen left mid-setup,
 * ringtone choice and stored audio settings.
 */
package com.talvotra.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvotra.avconf.NetworkService;
import com.talvotra.avconf.uLawDecode;
import com.talvotra.service.VideoDoorPhoneService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.LibVLC;

import doorphone.DoorPhoneUnit;

public class DoorPhoneTest extends CloudTestBase {
	/** What the tablet's microphone hears: 20 ms (21 periods) of 1050 Hz at amplitude 4000, 16-bit PCM. */
	private static final byte[] MIC = new byte[2 * DoorPhoneUnit.FRAME];
	static {
		// Each sample is stored little-endian, low byte first, as 16-bit PCM is laid out. At i = 0
		// the sine is 0, so both bytes are 0.
		for (int i = 0; i < DoorPhoneUnit.FRAME; i++) {
			short sample = (short) Math.round(4000 * Math.sin(2 * Math.PI * 1050 * i / 8000));
			MIC[2 * i] = (byte) sample;
			MIC[2 * i + 1] = (byte) (sample >> 8);
		}
	}

	/**
	 * Unit for this test, connected to the server's door phone in setup and stopped in teardown.
	 */
	private DoorPhoneUnit unit;
	private ServiceController<VideoDoorPhoneService> listener;
	private ActivityController<AVConferenceMode> call;
	/**
	 * Every MediaPlayer the app creates, in creation order. playing() searches it, and the
	 * ringtone test takes the newest entry.
	 */
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
	/**
	 * Each PCM buffer written to any AudioTrack, as written; playedTone() scans it.
	 */
	private final List<byte[]> played = new CopyOnWriteArrayList<>();
	/**
	 * Each distinct AudioTrack written to, in order of first write, so tracks.get(0) is the first
	 * track the call played through.
	 */
	private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();

	@Before
	public void startDoorPhone() {
		unit = DoorPhoneUnit.start();
		server.doorPhone().connect(unit);
		server.doorPhone().maxRingTime = 600;
		server.doorPhone().maxConversationTime = 600;
		server.doorPhone().hangUpDelay = 2;
		// Replaces the base class's media info: each sound lasts 1000 ms with no preparation
		// delay. JUnit runs the base @Before first, so this setting wins.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Every microphone read is filled with MIC repeated from its first byte, whatever the
		// offset, so each recorded frame starts on the tone's first sample. A read of 2*FRAME
		// bytes gets MIC exactly once.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = MIC[i % MIC.length];
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			if (!tracks.contains(track))
				tracks.add(track);
			played.add(data);
		});
	}

	@After
	public void stopDoorPhone() {
		// Leaving the call first lets the screen shut down before the listener service and the
		// unit go away. leaveCall does nothing if the test already left.
		leaveCall();
		if (listener != null)
			listener.destroy();
		unit.stop();
	}

	@Test
	public void doorRingsAnswerTalksBothWaysAndOpenDoorClosesTheCall() throws Exception {
		signInAndListen();
		ringAndOpen(true);
		String key = unit.key();
		assertEquals(AVConferenceMode.MODE_VIDEO_DOOR_PHONE, call.getIntent().getIntExtra("Mode", 0));
		// The three action buttons are identified by content description: talk, unlock and hang
		// up, in tag order.
		assertEquals(List.of("Talk", "Unlock", "Hang up"), List.of(button(0).getContentDescription().toString(),
				button(1).getContentDescription().toString(), button(2).getContentDescription().toString()));
		MediaPlayer ringtone = playing(R.raw.ringtone1);
		assertTrue(ringtone.isLooping());
		LibVLC video = LibVLC.getInstance();
		assertEquals(DoorPhoneUnit.VIDEO, video.getMedia());
		assertTrue(video.isPlaying());

		answer();
		// Answering makes the app first ask the unit for its status with the call key, then place
		// the call, in that order.
		assertEquals(List.of("status=" + key, "call=1"), unit.requests());
		// Audio flows both ways: the unit receives the microphone tone as mu-law, and the tablet
		// plays the unit's tone. The server is then told that talk started for the same key.
		waitFor("the unit hears the microphone", () -> heard(unit.received()));
		waitFor("the tablet plays the unit's tone", this::playedTone);
		waitFor("starttalk", () -> server.requests().contains("VDPServlet?action=starttalk&key=" + key));
		// The looping ringtone player is released once the call is answered.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());

		// Progress 3 is stored as gain 4; the bars keep progress plus one, as the audio settings
		// test also shows.
		drag((SeekBar) call.get().findViewById(R.id.volume_bar2), 3);
		assertEquals(4, prefs().getInt("vp_blind_spk_gain", 0));

		// NetworkService is created here so that the call-off notice it logs under its tag after
		// leaving can be observed; it is destroyed at the end.
		ServiceController<NetworkService> network = Robolectric.buildService(NetworkService.class).create();
		button(1).performClick();
		assertEquals(call.get().getString(R.string.av_conf_open_door_msg), ShadowToast.getTextOfLatestToast());
		waitFor("the door opens", () -> unit.doorOpenings() == 1);
		// Unlocking does not close the screen at once. It closes only after the server's hang-up
		// delay, which the loop reaches in 200 ms steps of looper time.
		assertFalse(call.get().isFinishing());
		waitFor("the screen closes after the hang-up delay", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return call.get().isFinishing();
		});
		leaveCall();
		waitFor("the call-off notice", () -> ShadowLog.getLogsForTag("NetworkService").size() > 0);
		// The first track written to is released once the call ends.
		waitFor("the player released", () -> tracks.get(0).getState() == AudioTrack.STATE_UNINITIALIZED);
		network.destroy();
	}

	@Test
	public void caretakerCallsTenantWhoAnswersTalksAndIsHungUpOn() {
		signInAndListen();
		ringAndOpen(false);
		String key = unit.key();
		assertEquals(AVConferenceMode.MODE_CARE_TAKER_CALL_TENANT, call.getIntent().getIntExtra("Mode", 0));
		assertNoDoorButton();
		assertEquals(View.VISIBLE, call.get().findViewById(R.id.av_conf_mode_caretaker_image).getVisibility());

		answer();
		assertEquals(List.of("status=" + key, "call=1"), unit.requests());
		waitFor("the tablet plays the caretaker's tone", this::playedTone);
		waitFor("the caretaker hears the microphone", () -> heard(unit.received()));
		waitFor("starttalk", () -> server.requests().contains("VDPServlet?action=starttalk&key=" + key));

		SeekBar volume = (SeekBar) call.get().findViewById(R.id.volume_bar2);
		// Dragging to the current progress stores the default of 8, so the bar starts at 7; moving
		// it to 5 then stores 6.
		drag(volume, volume.getProgress());
		assertEquals(8, prefs().getInt("ct_blind_spk_gain", 0));
		drag(volume, 5);
		assertEquals(6, prefs().getInt("ct_blind_spk_gain", 0));
		byte[] sample = { 100, 0 };
		// With gain 6, the playback processor scales the little-endian sample 100 to 600, written
		// back as low byte (byte) 600 (88) and high byte 2.
		call.get().getAudio.getAudioProcessingObj().processAudioTrackBuffer(sample, 2);
		assertArrayEquals(new byte[] { (byte) 600, 600 >> 8 }, sample);

		// A hangup sent by the server ends the call and closes the screen.
		server.doorPhone().send("hangup");
		waitFor("the screen closes", () -> call.get().isFinishing());
	}

	@Test
	public void tenantCallsTheCaretakerWhoRingsAndPicksUpThenHangsUp() {
		signInAndListen();
		callCaretaker();
		// The talk button places the call to the caretaker, which the unit sees as a ringon
		// request with tone 1.
		button(0).performClick();
		waitFor("the caretaker rings", () -> unit.requests().contains("action=ringon&tone=1"));
		String key = unit.key();
		assertEquals("status=" + key, unit.requests().get(0));
		// The server is told of the call with the tablet's address as id.
		assertTrue(server.requests().contains("VDPServlet?action=callomct&id=127.0.0.1"));
		// A progress dialog covers the screen while the caretaker is ringing.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
		waitFor("the caretaker hears the microphone", () -> heard(unit.received()));

		// The pickedup event dismisses the waiting dialog and shows the talk-request message.
		server.doorPhone().send("pickedup");
		waitFor("the pick-up", () -> !waiting.isShowing());
		assertEquals(call.get().getString(R.string.caretaker_talk_request), ShadowToast.getTextOfLatestToast());

		// Hanging up finishes the screen synchronously; the unit's key is cleared later, once the
		// hang-up reaches it.
		button(2).performClick();
		assertTrue(call.get().isFinishing());
		waitFor("the hang-up", () -> unit.key() == null);
	}

	@Test
	public void busyCaretakerIsNotAvailable() {
		signIn();
		// Only signIn is called here, without starting the listener, and the unit is marked busy.
		// The call must end in the not-available alert without any request reaching the unit.
		unit.busy = true;
		callCaretaker();
		button(0).performClick();
		waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(call.get().getString(R.string.caretaker_not_available), shadowOf(dialog).getMessage().toString());
		// Confirming the alert finishes the call screen once the looper runs.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(call.get().isFinishing());
		assertTrue(unit.requests().isEmpty());
	}

	@Test
	public void callTakenElsewhereIsOccupied() {
		signInAndListen();
		ringAndOpen(false);
		// A new call on the unit after the ring means the line is taken when the user answers. The
		// occupied message appears, no microphone audio reaches the unit, and no audio object is
		// made.
		unit.newCall();
		button(0).performClick();
		waitFor("the refusal", () -> call.get().getString(R.string.av_conf_call_occupied).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(unit.received().isEmpty());
		assertNull(call.get().getAudio);
	}

	@Test
	public void screenLeftBeforeTheServerOrTheUnitRepliesStaysClosed() {
		signInAndListen();
		server.doorPhone().ring(false);
		Intent[] started = new Intent[1];
		waitFor("the call screen", () -> (started[0] = nextStartedActivity()) != null);
		ActivityController<AVConferenceMode> screen = Robolectric.buildActivity(AVConferenceMode.class, started[0]).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Destroyed before the server has answered. The wait on message 2001 in the screen's
		// handler shows that late replies still reach the destroyed screen, and idling then runs
		// what is due without failing the test.
		screen.pause().stop().destroy();
		waitFor("the time limits", () -> screen.get().updateUI.hasMessages(2001));
		shadowOf(Looper.getMainLooper()).idle();

		ringAndOpen(false);
		CountDownLatch unitReplies = new CountDownLatch(1);
		// The latch holds the unit's reply until after the screen has been left.
		unit.held = unitReplies;
		button(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AVConferenceMode left = call.get();
		leaveCall();
		unitReplies.countDown();
		// mStateStartingCon drops once the held answer is handled. By then, the left screen must
		// have made no audio and must not have told the server that talk started.
		waitFor("the unit's answer", () -> !left.mStateStartingCon);
		assertNull(left.getAudio);
		assertFalse(server.requests().contains("VDPServlet?action=starttalk&key=" + unit.key()));
	}

	@Test
	public void chosenRingtoneRingsTheNextCallWhichTheVisitorCancels() {
		signInAndListen();
		ActivityController<SoundSelect> picker = Robolectric.buildActivity(SoundSelect.class).create().start()
				.postCreate(null).resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		picker.visible();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ListView functions = (ListView) picker.get().findViewById(R.id.selectsound_functionlist);
		ListView sounds = (ListView) picker.get().findViewById(R.id.selectsound_soundlist);
		// The sound list first shows the doorbells; tapping function row 1 switches it to the
		// ringtones, with the first one checked.
		assertEquals(picker.get().getString(R.string.Doorbell1), sounds.getItemAtPosition(0));
		functions.performItemClick(functions.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(picker.get().getString(R.string.Ringtone1), sounds.getItemAtPosition(0));
		assertEquals(0, sounds.getCheckedItemPosition());
		// Tapping ringtone row 2 checks it and previews it.
		sounds.performItemClick(sounds.getChildAt(2), 2, 2);
		assertEquals(2, sounds.getCheckedItemPosition());
		playing(R.raw.ringtone3);
		// Pausing the picker stores the checked index 2.
		picker.pause();
		assertEquals(2, prefs().getInt("selected_ringtone", -1));

		ringAndOpen(true);
		MediaPlayer first = playing(R.raw.ringtone3);
		// A second ring while the screen is open makes a new ringtone player, found as the newest
		// entry of players. The first player must be released, and the new one plays the chosen
		// ringtone.
		server.doorPhone().ring(true);
		MediaPlayer[] ringtone = new MediaPlayer[1];
		waitFor("the second ring", () -> (ringtone[0] = players.get(players.size() - 1)) != first);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(ringtone[0], playing(R.raw.ringtone3));
		// The visitor's cancel closes the screen and releases the ringtone.
		server.doorPhone().send("cancel");
		waitFor("the screen closes", () -> call.get().isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone[0]).getState());
	}

	@Test
	public void audioSettingsAreStored() {
		signIn();
		ConfigAudioParam settings = Robolectric.buildActivity(ConfigAudioParam.class).setup().get();
		TextView duplex = (TextView) settings.findViewById(R.id.textView41);
		assertEquals("Full Duplex Enabled", duplex.getText().toString());
		// The duplex button flips the label and stores fd_possible as false.
		settings.findViewById(R.id.btn_fulld).performClick();
		assertEquals("Full Duplex Disabled", duplex.getText().toString());
		assertFalse(prefs().getBoolean("fd_possible", true));

		// Each message shows the value stored for a drag: progress 4 gives level 5, and progress 9
		// gives multiplier 10.
		drag((SeekBar) settings.findViewById(R.id.vp_spk_out_threshold_sb2), 4);
		assertEquals("Threshold Spkr Level:5", ShadowToast.getTextOfLatestToast());
		drag((SeekBar) settings.findViewById(R.id.vp_spk_gain_sb2), 9);
		assertEquals("Speaker Multiplier:10", ShadowToast.getTextOfLatestToast());
		drag((SeekBar) settings.findViewById(R.id.ct_spk_out_threshold_sb2), 27);
		drag((SeekBar) settings.findViewById(R.id.ct_spk_gain_sb2), 0);
		// The caretaker bars follow the same rule: 27 is stored as 28 and 0 as 1.
		assertEquals(List.of(5, 10, 28, 1), List.of(prefs().getInt("vp_spk_max_thres", 0),
				prefs().getInt("vp_blind_spk_gain", 0), prefs().getInt("ct_spk_max_thres", 0),
				prefs().getInt("ct_blind_spk_gain", 0)));

		EditText threshold = (EditText) settings.findViewById(R.id.tvThreshold);
		// The threshold field starts at 3000; quitting stores the edited 4000.
		assertEquals("3000", threshold.getText().toString());
		threshold.setText("4000");
		settings.findViewById(R.id.quit2).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(4000, prefs().getInt("self_talk_lvl_inc_th_key", 0));

		settings = Robolectric.buildActivity(ConfigAudioParam.class).setup().get();
		SeekBar gain = (SeekBar) settings.findViewById(R.id.vp_spk_gain_sb2);
		// The reopened screen's gain bar holds the stored 10.
		drag(gain, gain.getProgress());
		assertEquals(10, prefs().getInt("vp_blind_spk_gain", 0));
		((EditText) settings.findViewById(R.id.tvThreshold)).setText("40000");
		settings.findViewById(R.id.quit2).performClick();
		// An entry of 40000 is not saved: the stored threshold stays 4000.
		assertEquals(4000, prefs().getInt("self_talk_lvl_inc_th_key", 0));
	}

	/** Signs in and starts the door-phone listener the sign-in asked for, as the host does. */
	private void signInAndListen() {
		signIn();
		// The first service started after sign-in must be the listener. It is built from that
		// intent and given onStartCommand by hand, since Robolectric only records the start.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(VideoDoorPhoneService.class.getName(), started.getComponent().getClassName());
		listener = Robolectric.buildService(VideoDoorPhoneService.class, started).create().startCommand(0, 1);
	}

	/** Rings (the door with video, or the caretaker without) and opens the call screen the ring starts. */
	private void ringAndOpen(boolean door) {
		server.doorPhone().ring(door);
		Intent[] started = new Intent[1];
		// The intent is passed out through a one-slot array because the lambda can only capture
		// effectively final locals.
		waitFor("the call screen", () -> (started[0] = nextStartedActivity()) != null);
		open(started[0]);
	}

	/** Opens the caretaker page from the menu; with one caretaker it calls at once. */
	private void callCaretaker() {
		Robolectric.buildActivity(CareTaker.class).setup();
		Intent[] started = new Intent[1];
		waitFor("the call screen", () -> (started[0] = nextStartedActivity()) != null);
		// The call intent carries the tenant-to-caretaker mode and the unit's address as its audio
		// peer.
		assertEquals(AVConferenceMode.MODE_TENANT_CALL_CARE_TAKER, started[0].getIntExtra("Mode", 0));
		assertEquals(DoorPhoneUnit.ADDRESS, started[0].getStringExtra("AudioIP"));
		open(started[0]);
		assertNoDoorButton();
		assertEquals(View.VISIBLE, call.get().findViewById(R.id.call_caretaker_hint).getVisibility());
	}

	private void open(Intent intent) {
		// Idling 100 ms runs work the screen posted during setup, and the call buttons appear only
		// after that.
		call = Robolectric.buildActivity(AVConferenceMode.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor("the call buttons", () -> button(0).getVisibility() == View.VISIBLE);
	}

	private View button(int number) {
		// Buttons are found by the tag action_<n> inside the action bar: 0 is talk or answer, 1 is
		// unlock, and 2 is hang up.
		return call.get().findViewById(R.id.av_conf_action).findViewWithTag("action_" + number);
	}

	private void answer() {
		button(0).performClick();
		// camStarted turns true once answering has gone through.
		waitFor("the answer", () -> call.get().camStarted);
	}

	/** The user leaves the call screen. */
	private void leaveCall() {
		if (call != null)
			call.pause().stop().destroy();
		call = null;
	}

	private void assertNoDoorButton() {
		// The door button stays in place but is fully transparent and not clickable, so button(1)
		// still resolves.
		assertEquals(0f, button(1).getAlpha(), 0);
		assertFalse(button(1).isClickable());
	}

	private MediaPlayer playing(int sound) {
		MediaPlayer[] found = new MediaPlayer[1];
		waitFor("sound " + sound, () -> {
			// Scans every player on each poll and keeps the last one that both uses this sound and
			// is playing.
			for (MediaPlayer p : players)
				if (shadowOf(p).getSourceResId() == sound && p.isPlaying())
					found[0] = p;
			return found[0] != null;
		});
		return found[0];
	}

	private static void drag(SeekBar bar, int progress) {
		// Imitates a touch drag: the listener's start and stop callbacks bracket the progress
		// change, so handlers that act on release also run.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
	}

	/** Whether a frame of the microphone's tone, in mu-law, arrived. */
	private static boolean heard(List<byte[]> frames) {
		// The tone is encoded once, and a frame counts only if it matches the encoding byte for
		// byte.
		byte[] expected = uLawDecode.encodeULaw(MIC, MIC.length);
		for (byte[] frame : frames)
			if (Arrays.equals(expected, frame))
				return true;
		return false;
	}

	/** Whether the tablet played the unit's 500 Hz tone at twice its amplitude 8000. */
	private boolean playedTone() {
		// Iterates over a copy taken when called; a buffer counts only if it is exactly one frame
		// long.
		for (byte[] pcm : new ArrayList<>(played)) {
			boolean tone = pcm.length == 2 * DoorPhoneUnit.FRAME;
			for (int i = 0; tone && i < pcm.length / 2; i++) {
				// Rebuilds each signed little-endian sample: the low byte is masked, and the high
				// byte keeps its sign.
				int sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
				// There are 16 samples per period, and each must be within 300 of the expected
				// value; at i = 4 it is 16000, and at i = 8 it is 0.
				tone = Math.abs(sample - 16000 * Math.sin(2 * Math.PI * i / 16)) < 300;
			}
			if (tone)
				return true;
		}
		return false;
	}
}
