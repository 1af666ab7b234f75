/*
 * Follows the app's update and push paths against the test cloud server. For firmware, each screen
 * opened after sign-in fetches the version file; a newer build brings up an upgrade prompt, and OK
 * downloads the package to external storage and starts the installer, or shows a toast when the
 * download fails. A login against a server demanding a newer app gets a non-cancelable dialog
 * leading to the store. Sign-in registers the push client and sends its id to the server, and a
 * push message takes and releases a wake lock.
 */
package com.talvotra.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

public class UpdateAndPushTest extends CloudTestBase {

	/** Opens a screen after sign-in, as the user moves on from the main page. */
	private static HelpPage openScreen() {
		// Cleared first so the version-file check sees this screen's fetch, not an earlier one.
		server.clearRequests();
		HelpPage screen = Robolectric.buildActivity(HelpPage.class).setup().get();
		waitFor("the version check", () -> server.requests().contains("/ftp/repo/1.0/version.txt"));
		return screen;
	}

	private static AlertDialog prompt(HelpPage screen) {
		String title = screen.getString(R.string.firmware_upgrade_prompt_title);
		// Other dialogs may come first, so the wait matches on the upgrade title.
		waitFor("the upgrade prompt", () -> ShadowAlertDialog.getLatestDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString()));
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static Intent installAfterOk(AlertDialog prompt) {
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda store the intent it polled.
		Intent[] install = new Intent[1];
		waitFor("the installer", () -> (install[0] = nextStartedActivity()) != null);
		return install[0];
	}

	@Test
	public void newerFirmwareIsOfferedDownloadedAndInstalled() throws Exception {
		Robolectric.buildActivity(Loading.class).setup();
		// The activity Loading starts is taken off the queue so it does not come before the
		// installer intent looked for later.
		nextStartedActivity();
		signIn();
		HelpPage same = openScreen();
		// Half a second of real time lets the version check answer before the looper runs, so a
		// prompt would already be showing.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// A progress dialog is itself an AlertDialog, so it is ruled out before the title is
		// compared.
		assertFalse("same version: no prompt", ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog)
				&& shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().equals(same.getString(R.string.firmware_upgrade_prompt_title)));

		// Build 2 is newer than the version the app reports, so the prompt appears.
		server.firmwareVersion = 2;
		Intent install = installAfterOk(prompt(openScreen()));
		File apk = new File(Environment.getExternalStorageDirectory(), "temp.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk, install.getDataString());
		// The downloaded file holds the build the server offered.
		assertTrue(Files.readString(apk.toPath()).startsWith("firmware 1.0 build 2"));

		server.firmwareVersion = 3;
		installAfterOk(prompt(openScreen()));
		// A second download overwrites temp.apk with build 3.
		assertTrue("the new build, not the old file", Files.readString(apk.toPath()).startsWith("firmware 1.0 build 3"));

		server.firmwareVersion = 4;
		AlertDialog prompt = prompt(openScreen());
		// Stopping the server after the prompt makes the download fail.
		server.stop();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the failure", () -> "Download New Firmware Fail".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void outdatedAppIsSentToTheStore() {
		// The server asks for app version 2 or later.
		server.setMinAppVersion(2);
		WelcomePageLogin page = Robolectric.buildActivity(WelcomePageLogin.class).setup().get();
		fillLogin(page, server.address(), "Home", CloudServer.EMAIL, CloudServer.PASSWORD);
		page.onLoginClick(null);
		waitFor("the outdated dialog", () -> ShadowAlertDialog.getLatestDialog() != null
				&& !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog cannot be dismissed, so OK is the only way on.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the store", () -> page.isFinishing());
		// The store link names the app's package.
		assertEquals("market://details?id=com.talvotra.controller", nextStartedActivity().getDataString());
	}

	/** Runs the push client's intent service for the intent the app started it with. */
	private static void runPushService() {
		Intent[] intent = new Intent[1];
		waitFor("the push client's service", () -> (intent[0] = nextStartedService(GCMIntentService.class)) != null);
		// Runs the service's start command with flags 0 and start id 1, as for a single start.
		Robolectric.buildService(GCMIntentService.class, intent[0]).create().startCommand(0, 1);
	}

	@Test
	public void signInRegistersForPushAndAPushWakesTheScreen() {
		// Push registration is sent to the test server's file base.
		CommonUtilities.SERVER_URL = server.fileBase();
		WelcomePageLogin page = Robolectric.buildActivity(WelcomePageLogin.class).setup().get();
		fillLogin(page, server.address(), "Home", CloudServer.EMAIL, CloudServer.PASSWORD);
		page.onLoginClick(null);
		// The login has finished once the main page is started.
		waitFor("the main page", () -> nextStartedActivity() != null);

		runPushService();
		waitFor("the registration", () -> !server.pushRegistrations().isEmpty());
		// The id delivered by the registration broadcast is kept in preferences under gcm_reg_id.
		String regId = prefs().getString("gcm_reg_id", "");
		assertFalse(regId.isEmpty());
		// The server receives the id first and the user id 1 last.
		assertTrue(server.pushRegistrations().get(0).startsWith("regId=" + regId + "&"));
		assertTrue(server.pushRegistrations().get(0).endsWith("&userid=1"));

		// A GCM message broadcast to the app's package starts the push service again.
		page.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(page.getPackageName())
				.putExtra("message", "Parcel at the lobby"));
		runPushService();
		waitFor("the screen to wake", () -> ShadowPowerManager.getLatestWakeLock() != null);
		// The latest wake lock exists but is no longer held: the service took it and let it go.
		assertFalse("acquired and released", ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
