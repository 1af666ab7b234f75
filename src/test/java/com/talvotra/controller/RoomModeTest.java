/*
 * Drives the room screen in a Robolectric activity against the test cloud server: each test opens
 * RoomMode for a device type, waits for the progress dialog of each request to close, then checks
 * the rows shown and the device values and request strings the server recorded. The helpers lay
 * out a list before reading a row, so a row index is a child of the laid-out list. tap and
 * whenAnswered rely on the tapped control opening a progress dialog that the reply then closes.
 * Beyond lights and curtains, the tests cover the idle timeout, a failed status read, polling
 * after a pause and a late reply for a room already left.
 */
package com.talvotra.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvotra.unit.DB;
import com.talvotra.utils.NetworkUtility;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RoomModeTest extends CloudTestBase {

	/**
	 * Runs the screen through create, start and resume with the device type and account id 1 as
	 * extras; callers keep the controller when they must drive the lifecycle further, as the
	 * polling test pauses it.
	 */
	static ActivityController<RoomMode> open(String deviceType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomMode.class)
				.putExtra("deviceType", deviceType).putExtra("accountid", 1);
		return Robolectric.buildActivity(RoomMode.class, intent).setup();
	}

	/** Row i of a list, laid out as the screen shows it. */
	static View row(android.app.Activity screen, int listId, int i) {
		ListView list = (ListView) screen.findViewById(listId);
		// Measuring and laying out makes the ListView build its child views; without it getChildAt
		// returns null. The 800 by 1200 bounds leave room for the rows read here, and child i
		// stands for position i only while the list is not scrolled.
		list.measure(0, 0);
		list.layout(0, 0, 800, 1200);
		return list.getChildAt(i);
	}

	private static String name(RoomMode screen, int i) {
		return ((TextView) row(screen, R.id.roomMode_deviceList, i).findViewById(R.id.device_deviceName)).getText().toString();
	}

	/** Whether room row i has the selection background (DragSortListView wraps each row). */
	private static boolean highlighted(RoomMode screen, int i) {
		// Child 0 is the row view inside the wrapper; a non-null background marks the selected
		// room.
		return ((ViewGroup) row(screen, R.id.roomMode_roomList, i)).getChildAt(0).getBackground() != null;
	}

	/** Waits until the progress dialog a tap opened is closed again by the reply. */
	private static void whenAnswered(String what) {
		// Takes the latest dialog at the moment of the call, so it must come right after the
		// action that opened the progress dialog; called later, it would wait on whichever dialog
		// was shown last.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(what, () -> !progress.isShowing());
	}

	private static void tap(RoomMode screen, int i, int viewId) {
		row(screen, R.id.roomMode_deviceList, i).findViewById(viewId).performClick();
		// The control's resource entry name labels the wait, so a timeout names the control whose
		// reply never came.
		whenAnswered("the reply to " + screen.getResources().getResourceEntryName(viewId));
	}

	@Test
	public void lightingShowsLiveStateAndSendsEachControl() {
		signIn();
		// Device 1 starts off and device 2 at 0x20, which the dimmer row must show as progress 32.
		server.home().setValue(1, 0);
		server.home().setValue(2, 0x20);
		RoomMode screen = open("Light").get();
		whenAnswered("the light status");
		assertEquals("Ceiling Light", name(screen, 0));
		assertEquals("Floor Lamp", name(screen, 1));
		assertTrue(highlighted(screen, 0));
		assertFalse(highlighted(screen, 1));
		assertFalse(((ToggleButton) row(screen, R.id.roomMode_deviceList, 0).findViewById(R.id.property_toggle)).isChecked());
		assertEquals(0x20, ((SeekBar) row(screen, R.id.roomMode_deviceList, 1).findViewById(R.id.seekbar)).getProgress());

		// Clearing here makes the request list checked below hold only the four control calls, in
		// order.
		server.clearRequests();
		tap(screen, 0, R.id.property_toggle);
		// The toggle turns device 1 on at full level, 100.
		assertEquals(100, (int) server.home().value(1));
		SeekBar dimmer = (SeekBar) row(screen, R.id.roomMode_deviceList, 1).findViewById(R.id.seekbar);
		dimmer.setProgress(40);
		// The test calls the listener's stop-tracking method itself, as a finished drag would,
		// after setting the level.
		screen.onStopTrackingTouch(dimmer);
		whenAnswered("the dimmer");
		assertEquals(40, (int) server.home().value(2));
		tap(screen, 1, R.id.property_min);
		assertEquals(0, (int) server.home().value(2));
		// Max brings back 40, the last dimmer level, rather than 100.
		tap(screen, 1, R.id.property_max);
		assertEquals(40, (int) server.home().value(2));
		// Values go over the wire as hex: 64 is 100 and 28 is 40, so the sequence is toggle on,
		// dimmer 40, min 0, max 40. The substring keeps only what follows action=.
		assertEquals(List.of("control&deviceid=1&value=64", "control&deviceid=2&value=28",
				"control&deviceid=2&value=0", "control&deviceid=2&value=28"),
				server.requests().stream().map(r -> r.substring(r.indexOf("action=") + 7)).toList());

		((ListView) screen.findViewById(R.id.roomMode_roomList)).performItemClick(row(screen, R.id.roomMode_roomList, 1), 1, 1);
		// Picking room row 1 loads that room's lights and moves the highlight to it.
		whenAnswered("the bedroom's light status");
		assertEquals("Bedside Lamp", name(screen, 0));
		assertEquals("Wardrobe Light", name(screen, 1));
		assertTrue(highlighted(screen, 1));

		// Device 5 is made to fail at the server; the test then expects the unreachable toast and
		// device 5 left at 0.
		server.home().unreachable.add(5);
		row(screen, R.id.roomMode_deviceList, 1).findViewById(R.id.property_toggle).performClick();
		String unreachable = screen.getString(R.string.dev_unreachable);
		waitFor("the fail message", () -> unreachable.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, (int) server.home().value(5));
	}

	@Test
	public void curtainOpensStopsAndCloses() {
		signIn();
		RoomMode screen = open("Curtain").get();
		assertEquals("Window Curtain", name(screen, 0));
		tap(screen, 0, R.id.property_btn_open);
		assertEquals(100, (int) server.home().value(3));
		// While the curtain is open, the close button is hidden.
		assertEquals(View.INVISIBLE, row(screen, R.id.roomMode_deviceList, 0).findViewById(R.id.property_btn_close).getVisibility());
		// Stop goes out as FF, which the server stores as 255.
		tap(screen, 0, R.id.property_btn_stop);
		assertEquals(255, (int) server.home().value(3));
		tap(screen, 0, R.id.property_btn_close);
		assertEquals(0, (int) server.home().value(3));
		// containsAll checks the three commands without their order, since the requests were not
		// cleared after sign-in.
		assertTrue(server.requests().containsAll(List.of("CarrotControlServlet?action=control&deviceid=3&value=64",
				"CarrotControlServlet?action=control&deviceid=3&value=FF", "CarrotControlServlet?action=control&deviceid=3&value=0")));
	}

	@Test
	public void closesAfterAMinuteWithoutATouch() {
		// No sign-in is needed: only the idle timer is exercised.
		RoomMode screen = open("Curtain").get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		long now = SystemClock.uptimeMillis();
		// A touch at 50 seconds restarts the timer: 50 more seconds (100 after opening) leave the
		// screen open, and 10 more, 60 since the touch, close it.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		assertFalse(screen.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void failedStatusReadTellsWhyAndCloses() {
		signIn();
		// The server address is set to one the status read cannot reach, so the first read fails.
		NetworkUtility.getHAServerInstance().setHAServerIP("127.0.0.1:1");
		RoomMode screen = open("Light").get();
		// The failure alert replaces the progress dialog as the latest dialog.
		waitFor("the failure alert", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The second-to-last dialog shown is the status progress dialog, which must be closed
		// while the alert stays up.
		assertFalse("the status dialog is closed", shown.get(shown.size() - 2).isShowing());
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.unit_unreachable_cloud), shadowOf(alert).getMessage().toString());
		// OK on the alert finishes the screen.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the screen to close", screen::isFinishing);
	}

	@Test
	public void pollingStopsWhenTheScreenIsLeft() throws Exception {
		signIn();
		ActivityController<RoomMode> controller = open("Light");
		whenAnswered("the light status");
		// Five seconds of looper time after the first reply let a second status read start before
		// the pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		controller.pause();
		// That read may still be in flight at the pause; the test waits for it to reach the
		// server.
		waitFor("the second status read", () -> count("getlightstatus") == 2);
		// Each round lets real time pass for background work and then 20 seconds of looper time,
		// so any scheduled read would have been sent; the count must stay at two.
		for (int i = 0; i < 2; i++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		}
		assertEquals(2, count("getlightstatus"));
	}

	@Test
	public void statusReadForTheRoomLeftDoesNotReachTheNextRoom() throws Exception {
		signIn();
		// Removing device 5 from the room table leaves the bedroom one light.
		DB.getInstance().getWritableDatabase().execSQL("DELETE FROM roomDevice WHERE deviceID = 5");
		// Device 1 in the living room is on at 100, so a stray reply applied to the bedroom would
		// show 100 instead of 0.
		server.home().setValue(1, 100);
		RoomMode screen = open("Light").get();
		// the living room's status read answers while the user picks the bedroom, which has one light
		long end = System.currentTimeMillis() + 20000;
		// Loops until the status read has reached the server and work is pending on the main
		// looper but not yet run, so the room switch below happens before that reply is handled.
		while (count("getlightstatus") == 0 || shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue("timed out waiting for the status read", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		((ListView) screen.findViewById(R.id.roomMode_roomList)).performItemClick(row(screen, R.id.roomMode_roomList, 1), 1, 1);
		waitFor("the bedroom's light status", () -> count("getlightstatus") == 2);
		assertEquals("Bedside Lamp", name(screen, 0));
		// The bedroom lamp shows 0, not the living room's 100.
		assertEquals(0, ((SeekBar) row(screen, R.id.roomMode_deviceList, 0).findViewById(R.id.seekbar)).getProgress());
	}

	private static long count(String action) {
		// Counts requests ending in the action, so a status read, which carries no further
		// parameters, matches while control requests do not.
		return server.requests().stream().filter(r -> r.endsWith("action=" + action)).count();
	}
}
