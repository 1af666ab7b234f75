/*
 * Exercises the lift-call service against the test's cloud server. Each test signs in, starts the
 * service the way the main page does, and then drives it by advancing the main looper's clock. The
 * first test follows a successful call through status polling, the arrival bell and the service
 * stopping itself. The second checks that a refused call and a server that does not answer both
 * end with the same message and a self-stopped service.
 */
package com.talvotra.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.talvotra.service.CallliftService;
import com.talvotra.view.StatusBar;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class CallLiftTest extends CloudTestBase {

	/** Starts the service as the main page's calllift tile does; the host then runs it. */
	private static CallliftService callLift(BaseActivity screen) {
		// Under Robolectric, startService only records the intent. It is read back here, and the
		// service is built and started from it by hand, so onStartCommand gets the same extras the
		// app sent.
		screen.startService(new Intent(screen, CallliftService.class));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(CallliftService.class, started).create().startCommand(0, 1).get();
	}

	private static boolean stopped(Service service) {
		// True once the service has called stopSelf on itself.
		return shadowOf(service).isStoppedBySelf();
	}

	private static long statusPolls() {
		// Counts every request to the server that asked for the lift status. Comparing the count
		// before and after a wait shows whether polling went on.
		return server.requests().stream().filter(r -> r.contains("action=getLiftStatus")).count();
	}

	@Test
	public void calledLiftArrivesRingsTheBellAndHidesTheLiftIcon() throws Exception {
		signIn();
		WelcomePageLogin screen = Robolectric.buildActivity(WelcomePageLogin.class).setup().get();
		StatusBar bar = statusBarOn(screen);
		CallliftService service = callLift(screen);
		bar.setLiftVisibility(View.VISIBLE);	// as the main page does when it starts the service

		// Advances the clock 100 ms per check until the service hides the lift icon, which it does
		// when the lift arrives.
		waitFor("the lift", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !bar.getLiftVisibility();
		});
		assertEquals(3, statusPolls());
		// The bell player is a private field, so it is read by reflection to check that it is
		// playing.
		Field bell = CallliftService.class.getDeclaredField("liftbell");
		bell.setAccessible(true);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) bell.get(service)).getState());
		assertFalse("stopped before the bell has rung", stopped(service));

		// Two more seconds let the bell finish, and only then has the service stopped itself. The
		// unchanged poll count shows that no poll followed the arrival.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(stopped(service));
		assertEquals(3, statusPolls());
	}

	@Test
	public void refusedOrUnansweredCallSaysSoAndStopsTheService() {
		signIn();
		WelcomePageLogin screen = Robolectric.buildActivity(WelcomePageLogin.class).setup().get();
		// This flag makes the server refuse the call, so the service never starts polling.
		server.home().liftOutOfService = true;
		CallliftService refused = callLift(screen);
		waitFor("the message", () -> ShadowToast.shownToastCount() == 1);
		assertEquals("Can not call lift.", ShadowToast.getTextOfLatestToast());
		assertTrue(stopped(refused));
		assertEquals(0, statusPolls());

		// With the server stopped, the call goes unanswered. The toast count must reach 2 because
		// the toast record still holds the first refusal.
		server.stop();
		CallliftService unanswered = callLift(screen);
		waitFor("the message", () -> ShadowToast.shownToastCount() == 2);
		assertEquals("Can not call lift.", ShadowToast.getTextOfLatestToast());
		assertTrue(stopped(unanswered));
	}
}
