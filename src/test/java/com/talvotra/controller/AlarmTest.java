/*
 * Checks the panic alarm, its reset and the intrusion alarm's disarm screen against the test
 * base's cloud server. Each test reads the home's alarm state from the server to see what a screen
 * sent. Keypad screens are driven through their numbered buttons, and time is advanced on the main
 * looper to test the countdown and the delayed return to the main page.
 */
package com.talvotra.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class AlarmTest extends CloudTestBase {
	private static final String MAIN_PAGE = "com.talvotra.controller.action.MAIN_PAGE";

	/** Presses the panic button in the status bar of a screen of the app. */
	private static void pressPanicButton() {
		// The login page serves only as a screen that carries the status bar.
		statusBarOn(Robolectric.buildActivity(WelcomePageLogin.class).setup().get()).findViewById(R.id.panicBtn).performClick();
	}

	private static String startedPage() {
		Intent[] started = new Intent[1];
		waitFor("a started page", () -> (started[0] = nextStartedActivity()) != null);
		// Intents without a component, such as the main page's action, are reported by their
		// action.
		return started[0].getComponent() == null ? started[0].getAction() : started[0].getComponent().getClassName();
	}

	/** Types the code on the keypad (views button0..button9) and presses Enter (button11). */
	private static void enter(Activity keypad, String code) {
		for (char digit : code.toCharArray())
			keypad.findViewById(keypad.getResources().getIdentifier("button" + digit, "id", keypad.getPackageName())).performClick();
		keypad.findViewById(R.id.button11).performClick();
	}

	private static String code(Activity keypad) {
		return ((TextView) keypad.findViewById(R.id.pswdbox)).getText().toString();
	}

	private static void waitForToast(String text) {
		waitFor("the message " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void panicButtonSendsThePanicAlarmAndReturnsToTheMainPage() {
		signIn();
		pressPanicButton();
		assertEquals(PanicAlarm.class.getName(), startedPage());

		PanicAlarm panic = Robolectric.buildActivity(PanicAlarm.class).setup().get();
		panic.findViewById(R.id.panicButtonBig).performLongClick();
		assertEquals("Send Panic Alarm Message", ((TextView) panic.findViewById(R.id.press)).getText().toString());
		assertEquals(View.VISIBLE, panic.findViewById(R.id.Button_message).getVisibility());
		waitFor("the alarm", () -> server.home().panicStatus.equals("alert"));
		// The return to the main page is delayed; 800 ms of main-looper time is enough for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertEquals(MAIN_PAGE, startedPage());
		assertTrue(panic.isFinishing());
	}

	@Test
	public void panicButtonOpensTheResetWhileTheAlarmIsOnAndSaysNetworkErrorWithoutReply() {
		signIn();
		// While the panic alarm is on, the same button opens the reset screen instead.
		server.home().panicStatus = "alert";
		pressPanicButton();
		assertEquals(PanicAlarmDisarm.class.getName(), startedPage());

		// With the server gone the button learns nothing, so it only shows the error and opens no
		// screen.
		server.stop();
		pressPanicButton();
		waitForToast("Network Error");
		assertNull(nextStartedActivity());
	}

	@Test
	public void panicResetNeedsThePanicPassword() {
		signIn();
		server.home().panicStatus = "alert";
		PanicAlarmDisarm reset = Robolectric.buildActivity(PanicAlarmDisarm.class).setup().get();
		reset.findViewById(R.id.button7).performClick();
		assertEquals("7", code(reset));
		// button10 clears what was typed.
		reset.findViewById(R.id.button10).performClick();
		assertEquals("", code(reset));

		enter(reset, "1111");
		waitForToast(reset.getString(R.string.panic_disarm_wrong_password));
		// A wrong code clears the box and leaves the alarm on.
		assertEquals("", code(reset));
		assertEquals("alert", server.home().panicStatus);

		enter(reset, server.home().panicPassword);
		assertEquals(MAIN_PAGE, startedPage());
		assertTrue(reset.isFinishing());
		assertEquals("normal", server.home().panicStatus);
	}

	/** Starts the disarm screen as the host does when the home's intrusion alarm goes off. */
	private static AlarmDisarm intrusion() {
		server.home().intrusionAlarm = true;
		// The screen is started from the application rather than an activity, which Android only
		// allows with the new-task flag.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmDisarm.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Robolectric.buildActivity(AlarmDisarm.class, intent).setup().get();
	}

	@Test
	public void intrusionAlarmCountsDownAndOnlyTheDisarmKeyStopsIt() {
		signIn();
		AlarmDisarm alarm = intrusion();
		TextView countdown = (TextView) alarm.findViewById(R.id.disarm_countdown);
		// The countdown text has a leading space: 30 shows as " 30", and five seconds later as "
		// 25".
		waitFor("the countdown", () -> countdown.getText().toString().equals(" 30"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(" 25", countdown.getText().toString());

		enter(alarm, "1111");
		waitForToast(alarm.getString(R.string.alarm_disarmed_fail));
		assertEquals("", code(alarm));
		assertTrue(server.home().intrusionAlarm);

		enter(alarm, server.home().disarmKey);
		waitForToast("Alarm Disarmed!");
		assertFalse(server.home().intrusionAlarm);
		assertEquals(MAIN_PAGE, startedPage());
		assertTrue(alarm.isFinishing());
	}

	@Test
	public void intrusionAlarmCountsDownTheDefaultGracePeriodWithoutReply() {
		signIn();
		server.stop();
		TextView countdown = (TextView) intrusion().findViewById(R.id.disarm_countdown);
		// Without the server's grace period the screen counts from 30; 29 is also accepted, since
		// a second may pass before the check.
		waitFor("the countdown from 30 s", () -> countdown.getText().toString().trim().matches("30|29"));
	}

	@Test
	public void intrusionAlarmCountdownGoesOnWhenTheScreenComesBack() throws Exception {
		signIn();
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		server.home().intrusionAlarm = true;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmDisarm.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityController<AlarmDisarm> screen = Robolectric.buildActivity(AlarmDisarm.class, intent).create().start().resume();
		// The host's sounds refuse to start once released, as Android's do.
		for (ShadowMediaPlayer sound : sounds)
			sound.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The grace period comes while the screen is off.
		screen.pause();
		// Pausing before the grace-period request is seen means its reply arrives while the screen
		// is paused; the sleep and idle let it be handled then.
		waitFor("the grace period", () -> server.requests().contains("CarrotSecurityServlet?action=gettimeout"));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		screen.resume();
		TextView countdown = (TextView) screen.get().findViewById(R.id.disarm_countdown);
		waitFor("the countdown", () -> countdown.getText().toString().equals(" 30"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Pausing and resuming must neither restart nor skip the countdown: 30, then 25 after 5 s,
		// then 20 after 5 s more.
		screen.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(" 20", countdown.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// After the full 30 s the text reads 0, without the leading space.
		assertEquals("0", countdown.getText().toString());
	}

	@Test
	public void closeAlarmBroadcastClosesTheDisarmScreen() {
		signIn();
		AlarmDisarm alarm = intrusion();
		// The alarm service's close broadcast must finish the screen on its own, with no key
		// pressed.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.talvotra.service.AlarmService.closealarm"));
		waitFor("the screen to close", alarm::isFinishing);
	}
}
