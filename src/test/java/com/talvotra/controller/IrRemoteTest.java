/*
 * Drives the infrared remote screens against the home held by the test's cloud server. Each key
 * press or tile tap makes the app send an IR code, and the test reads back the name of the code
 * the server recorded for that device. Helpers wait out the remote's one-second pause, then wait
 * for the progress dialog around the request to close, or for the message that a refused send
 * shows. The tests cover the two menus and their stored state, shortcut tiles, failure messages,
 * and the two older single-device screens.
 */
package com.talvotra.controller;

import static com.talvotra.controller.RoomModeTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvotra.utils.NetworkUtility;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The infrared remotes: the air-con and AV menus (IrModeNew), the old air-con (AirConMode) and old AV (IrMode) screens. */
public class IrRemoteTest extends CloudTestBase {

	private static IrModeNew openMenu(boolean airCon) {
		// The airCon_device extra selects whether the menu lists the air-con remotes or the AV
		// remotes.
		return Robolectric.buildActivity(IrModeNew.class, new Intent(RuntimeEnvironment.getApplication(), IrModeNew.class)
				.putExtra("airCon_device", airCon)).setup().get();
	}

	/** Taps row i of a list: a room or device of the menu, a shortcut tile, an entry of the old screens. */
	private static void tap(Activity screen, int listId, int i) {
		((ListView) screen.findViewById(listId)).performItemClick(row(screen, listId, i), i, i);
		row(screen, listId, i);
	}

	private static String text(Activity screen, int viewId) {
		return ((TextView) screen.findViewById(viewId)).getText().toString();
	}

	private static int color(Activity screen, int viewId) {
		return ((TextView) screen.findViewById(viewId)).getCurrentTextColor();
	}

	/** The name of the IR code the stand-in last received for a device. */
	private static String sent(int deviceId) {
		// Maps the value the server holds for the device to an IR name; this is null while nothing
		// has been sent, which the old air-con test checks.
		return server.home().irName(server.home().value(deviceId));
	}

	/** Presses keys, lets the remote's one-second pause pass, and waits for the reply to the code it sends. */
	private static void send(Runnable keys) {
		// The dialog count is taken before pressing, so the wait needs a new dialog rather than an
		// earlier one.
		int dialogs = ShadowDialog.getShownDialogs().size();
		keys.run();
		// One second of looper time lets the pause expire so the code goes out; keys pressed
		// together before it combine into one code.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Done once a new dialog has been shown and the latest one is no longer showing, meaning
		// the reply has arrived.
		waitFor("the reply", () -> ShadowDialog.getShownDialogs().size() > dialogs && !ShadowDialog.getLatestDialog().isShowing());
	}

	private static void press(Activity screen, int... keys) {
		for (int key : keys)
			screen.findViewById(key).performClick();
	}

	/** Sends a code that is answered with a message; returns the message. */
	private static String refused(Runnable keys) {
		// Resetting first keeps an earlier message from being taken for this one.
		ShadowToast.reset();
		keys.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void airConRemoteSendsTheCodeItsKeysBuildAndKeepsItsState() {
		signIn();
		IrModeNew menu = openMenu(true);
		// Row 2 has no group indicator; tapping it opens an older screen instead of expanding.
		assertEquals(View.INVISIBLE, row(menu, R.id.expandableListView, 2).findViewById(R.id.help_group_indicator).getVisibility());
		// Tapping group 0 expands it and turns its arrow up; row 1 then opens that remote at 20°C
		// with high fan and mode 1 marked.
		tap(menu, R.id.expandableListView, 0);
		assertEquals(R.drawable.ir_arrow_up, shadowOf(((ImageView) row(menu, R.id.expandableListView, 0)
				.findViewById(R.id.help_group_indicator)).getDrawable()).getCreatedFromResId());
		tap(menu, R.id.expandableListView, 1);
		assertEquals("20°C", text(menu, R.id.temp_display));
		assertEquals(menu.getString(R.string.FAN_MODE_high), text(menu, R.id.dis_fan_1));
		assertEquals(menu.getResources().getColor(R.color.IR_yes), color(menu, R.id.dis_mode_1));

		send(() -> press(menu, R.id.key_power));
		// Power from the default state sends the off code to device 15, and the display shows OFF.
		assertEquals("Off, C ( Speed)", sent(15));
		assertEquals(menu.getString(R.string.OFF), text(menu, R.id.temp_display));
		// Power pressed again while off sends nothing and shows the no-code message.
		assertEquals(menu.getString(R.string.ir_emit_no_code), refused(() -> press(menu, R.id.key_power)));
		// Mode, fan and up pressed within one pause build a single code: cool, high fan, and 25C.
		send(() -> press(menu, R.id.key_mode, R.id.key_fan, R.id.key_up));
		assertEquals("Cool, 25C (High), Swing, Ionize", sent(15));
		assertEquals("25°C", text(menu, R.id.temp_display));
		send(() -> press(menu, R.id.key_down, R.id.key_swing));
		assertEquals("Cool, 24C (High), Non-Swing, Ionize", sent(15));
		assertEquals(menu.getString(R.string.ir_emit_no_code), refused(() -> press(menu, R.id.key_ion)));
		// The state is saved under aircon_status, and a new menu restores it from there.
		assertEquals("15/true/AC_MODE_cool/FAN_MODE_high/false/24/false&", prefs().getString("aircon_status", ""));

		tap(menu, R.id.expandableListView, 2);
		// Row 2 opens the old air-con screen for device 11; tapping group 0 again collapses it and
		// turns the arrow down.
		Intent old = nextStartedActivity();
		assertEquals(AirConMode.class.getName(), old.getComponent().getClassName());
		assertEquals(11, old.getIntExtra("deviceID", -1));
		tap(menu, R.id.expandableListView, 0);
		assertEquals(R.drawable.ir_arrow_down, shadowOf(((ImageView) row(menu, R.id.expandableListView, 0)
				.findViewById(R.id.help_group_indicator)).getDrawable()).getCreatedFromResId());

		// A fresh menu shows the restored 24°C, with mode 0 marked.
		IrModeNew again = openMenu(true);
		tap(again, R.id.expandableListView, 0);
		tap(again, R.id.expandableListView, 1);
		assertEquals("24°C", text(again, R.id.temp_display));
		assertEquals(again.getResources().getColor(R.color.IR_yes), color(again, R.id.dis_mode_0));
	}

	@Test
	public void airConShortcutTilesSendTheirCodes() {
		signIn();
		IrModeNew menu = openMenu(true);
		tap(menu, R.id.expandableListView, 1);
		// Row 3 reveals the tile list.
		tap(menu, R.id.expandableListView, 3);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.scenelist1).getVisibility());
		assertEquals("È", ((TextView) row(menu, R.id.scenelist1, 0).findViewById(R.id.out_mode)).getText().toString());
		assertEquals("Sleep", ((TextView) row(menu, R.id.scenelist1, 2).findViewById(R.id.scene_name)).getText().toString());
		String[] codes = {"Cool, 24C (High), Swing, Ionize", "Dry, Swing_H, Non-Ionize", "cmd_Sleep, detail_Quiet night at 26C"};
		// Each tile sends its own code to device 16. The index is copied to tile because the
		// lambda needs an effectively final value.
		for (int i = 0; i < codes.length; i++) {
			int tile = i;
			send(() -> tap(menu, R.id.scenelist1, tile));
			assertEquals(codes[i], sent(16));
		}
	}

	@Test
	public void avRemotesColourTheLearnedKeysAndSendThem() {
		signIn();
		IrModeNew menu = openMenu(false);
		tap(menu, R.id.expandableListView, 0);
		tap(menu, R.id.expandableListView, 1);
		// Key colours follow what the remote has learned: power is red, volume uses the learned
		// colour, and navigation is light green.
		assertEquals(menu.getResources().getColor(R.color.IR_power_red), color(menu, R.id.key_power));
		assertEquals(menu.getResources().getColor(R.color.IR_yes), color(menu, R.id.key_vol_up));
		assertEquals(menu.getResources().getColor(R.color.IR_lightgreen), color(menu, R.id.key_nav_up));
		assertEquals(1f, menu.findViewById(R.id.key_btn_red).getAlpha(), 0);
		assertEquals(0.33f, menu.findViewById(R.id.key_btn_green).getAlpha(), 0.001);
		assertEquals("Netflix", text(menu, R.id.key_F1));
		send(() -> press(menu, R.id.key_vol_up));
		assertEquals("vol_up", sent(17));
		// The F1 key, labelled Netflix, sends its key name and label joined by $.
		send(() -> press(menu, R.id.key_F1));
		assertEquals("F1$Netflix", sent(17));

		// Row 2 is a second AV remote, device 18, and row 3 opens the old AV screen for device 12.
		tap(menu, R.id.expandableListView, 2);
		send(() -> press(menu, R.id.key_play));
		assertEquals("play", sent(18));
		tap(menu, R.id.expandableListView, 3);
		Intent old = nextStartedActivity();
		assertEquals(IrMode.class.getName(), old.getComponent().getClassName());
		assertEquals(12, old.getIntExtra("deviceID", -1));

		// Rows 4 to 6 open a further group; the remote for device 20 marks play as learned and
		// labels F2 Breeze.
		tap(menu, R.id.expandableListView, 4);
		tap(menu, R.id.expandableListView, 5);
		assertEquals(menu.getResources().getColor(R.color.IR_yes), color(menu, R.id.key_play));
		tap(menu, R.id.expandableListView, 6);
		assertEquals("Breeze", text(menu, R.id.key_F2));
		send(() -> press(menu, R.id.key_high));
		assertEquals("high", sent(20));
	}

	@Test
	public void failedSendsSayWhy() {
		signIn();
		IrModeNew menu = openMenu(false);
		tap(menu, R.id.expandableListView, 1);
		tap(menu, R.id.expandableListView, 2);
		assertEquals(menu.getString(R.string.unlink_irrepeater), refused(() -> press(menu, R.id.key_power)));
		server.home().unreachable.add(19);
		assertEquals(menu.getString(R.string.dev_unreachable), refused(() -> press(menu, R.id.key_power)));
		NetworkUtility.getHAServerInstance().setHAServerIP("127.0.0.1:1");
		assertEquals(menu.getString(R.string.lost_network), refused(() -> press(menu, R.id.key_power)));
	}

	@Test
	public void oldAirConSendsThePickedSettingAndShowsTheSensedStatus() throws Exception {
		signIn();
		RoomMode room = RoomModeTest.open("Ir_device").get();
		// Row 0's property button opens the old air-con screen for the device.
		Button panel = (Button) row(room, R.id.roomMode_deviceList, 0).findViewById(R.id.property_btn);
		assertEquals(room.getString(R.string.irCon_Panel), panel.getText().toString());
		panel.performClick();
		ActivityController<AirConMode> controller = Robolectric.buildActivity(AirConMode.class, nextStartedActivity()).setup();
		AirConMode screen = controller.get();
		assertEquals("Living Room Air-Con", text(screen, R.id.aircon_name));
		String off = screen.getString(R.string.irdevice_status_Off);
		// The status arrives from a request after setup, so the test waits for it.
		waitFor("the status", () -> off.equals(text(screen, R.id.aircon_status)));
		assertEquals("Fan", entry(screen, R.id.airconMode_modeList, 2));
		View icon = screen.findViewById(R.id.airconMode_action).findViewWithTag("action_0");

		tap(screen, R.id.airconMode_modeList, 0);
		// With only a mode picked, pressing the icon sends nothing.
		icon.performClick();
		assertNull(sent(11));
		assertEquals("24℃", entry(screen, R.id.airconMode_temperatureList, 0));
		tap(screen, R.id.airconMode_temperatureList, 0);
		assertEquals("High speed", entry(screen, R.id.airconMode_speedList, 1));
		tap(screen, R.id.airconMode_speedList, 1);
		// With mode, temperature and speed picked, one press sends the combined code to device 11.
		send(icon::performClick);
		assertEquals("Cool, 24C (High Speed)", sent(11));

		// Five seconds of looper time bring the next status poll, which shows On; after the device
		// is marked unreachable, the next poll shows Unreachable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		String on = screen.getString(R.string.irdevice_status_ON);
		waitFor("the status on", () -> on.equals(text(screen, R.id.aircon_status)));
		server.home().unreachable.add(11);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		String unreachable = screen.getString(R.string.irdevice_status_Unreachable);
		waitFor("the status unreachable", () -> unreachable.equals(text(screen, R.id.aircon_status)));

		controller.pause();
		// Polls are counted when the screen pauses. Two rounds of 500 ms real sleep plus 10 s of
		// looper time must add none, and resuming must start polling again.
		long polls = server.requests().stream().filter(r -> r.endsWith("getairconstatus")).count();
		for (int i = 0; i < 2; i++) {
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		}
		assertEquals(polls, server.requests().stream().filter(r -> r.endsWith("getairconstatus")).count());
		controller.resume();
		waitFor("the status polled again", () -> server.requests().stream().filter(r -> r.endsWith("getairconstatus")).count() > polls);
	}

	private static String entry(Activity screen, int listId, int i) {
		return ((TextView) row(screen, listId, i).findViewById(R.id.aircon_listholder_text)).getText().toString();
	}

	@Test
	public void oldAvRemoteOpensOnItsDeviceAndSendsTheTappedCommand() {
		signIn();
		// The screen opens on device 12 in room 1, which lists the device and its learned
		// commands.
		IrMode screen = Robolectric.buildActivity(IrMode.class, new Intent(RuntimeEnvironment.getApplication(), IrMode.class)
				.putExtra("deviceID", 12).putExtra("roomID", 1)).setup().get();
		assertEquals("Living Room TV", ((TextView) row(screen, R.id.irMode_deviceList, 0).findViewById(R.id.device_deviceName)).getText().toString());
		assertEquals("vol_up", ((TextView) row(screen, R.id.irMode_irList, 1).findViewById(R.id.ir_irName)).getText().toString());
		// Tapping entry 1 sends vol_up to device 12; once the device is unreachable, a tap shows
		// the unreachable message instead.
		send(() -> tap(screen, R.id.irMode_irList, 1));
		assertEquals("vol_up", sent(12));
		server.home().unreachable.add(12);
		assertEquals(screen.getString(R.string.dev_unreachable), refused(() -> tap(screen, R.id.irMode_irList, 2)));
		// Switching to room row 1 leaves the IR list empty.
		tap(screen, R.id.irMode_roomList, 1);
		assertEquals(0, ((ListView) screen.findViewById(R.id.irMode_irList)).getAdapter().getCount());
	}
}
