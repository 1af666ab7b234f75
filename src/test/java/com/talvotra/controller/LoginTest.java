/*
 * Robolectric tests of the sign-in flow, run against the CloudServer held in the base class's
 * server field. They cover which page Loading opens, and what a successful sign-in leaves in the
 * shared preferences, the unit database, the account list and the files folder. They also cover
 * how a failed download, a wrong password, a missing field, the forgotten-password request, the
 * back button and a session the server has dropped behave. Each test drives a page through its
 * public click handlers and then checks toasts, dialogs or the next started activity, using
 * waitFor where the result comes after the click rather than during it.
 */
package com.talvotra.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.talvotra.unit.Account;
import com.talvotra.unit.AccountDB;
import com.talvotra.unit.DB;
import com.talvotra.unit.Room;
import com.talvotra.utils.NetworkUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

public class LoginTest extends CloudTestBase {

	@Test
	public void startOpensLoginPageFirstThenAccountList() {
		Robolectric.buildActivity(Loading.class).setup();
		waitFor("a started page", () -> true);
		// With default preferences, first_time_use reads as true, so the first start goes to the
		// login page.
		assertEquals(WelcomePageLogin.class.getName(), nextStartedActivity().getComponent().getClassName());

		// commit() writes synchronously, so the second Loading sees first_time_use as false and
		// opens the account list instead.
		prefs().edit().putBoolean("first_time_use", false).commit();
		Robolectric.buildActivity(Loading.class).setup();
		waitFor("a started page", () -> true);
		assertEquals(AccountInfo.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInDownloadsUnitMenuAndOpensMainPage() {
		Intent main = signIn();

		assertEquals("com.talvotra.controller.action.MAIN_PAGE", main.getAction());
		// "cloud" is recorded because the server answers the cloud check;
		// serverWithoutTheCloudCheckSignsInAsProject removes that servlet and gets "project".
		assertEquals("cloud", prefs().getString("firmware_info", ""));
		List<String> rooms = new ArrayList<String>();
		for (Room room : DB.getInstance().getRooms())
			rooms.add(room.getRoomName());
		// The rooms map's values are copied into a list so that equals compares names and order
		// with the rooms read from DB.
		assertEquals(new ArrayList<String>(server.home().rooms().values()), rooms);
		assertTrue(prefs().getString("main_menu", "").contains("mainmenu"));
		// icon_name is stored with a leading separator, e.g. ":a.png:b.png", so substring(1) stops
		// split from producing an empty first name; every listed icon must be a non-empty file.
		for (String icon : prefs().getString("icon_name", "").substring(1).split(":"))
			assertTrue(icon, new File(RuntimeEnvironment.getApplication().getFilesDir(), icon).length() > 0);
		Account account = AccountDB.getInstance().getaccountlist().get(0);
		assertEquals(CloudServer.EMAIL, account.getAccountEmail());
		assertFalse(prefs().getBoolean("first_time_use", true));
		assertEquals(account.getAccountID(), prefs().getInt("current_account_id", -1));
		assertTrue(account.getAccountID() > 0);
		// The session id is read after sign-in, so no log line written during sign-in may contain
		// it or the password.
		String session = NetworkUtility.getHAServerInstance().getSessionID();
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg, log.msg.contains(CloudServer.PASSWORD));
			assertFalse(log.msg, log.msg.contains(session));
		}
	}

	@Test
	public void serverWithoutTheCloudCheckSignsInAsProject() {
		server.removeServlet("DeploymentServlet");
		assertEquals("com.talvotra.controller.action.MAIN_PAGE", signIn().getAction());
		assertEquals("project", prefs().getString("firmware_info", ""));
	}

	@Test
	public void databaseThatFailedToDownloadIsDownloadedAtTheNextSignIn() {
		// The first sign-in fails on the unreadable database; the second must still download it
		// and fill the rooms, so the failure must not be recorded as a completed download.
		server.home().databaseUnreadable = true;
		WelcomePageLogin page = Robolectric.buildActivity(WelcomePageLogin.class).setup().get();
		fillLogin(page, server.address(), "Home", CloudServer.EMAIL, CloudServer.PASSWORD);
		page.onLoginClick(null);
		// Expected texts are read from the page's resources, so the checks hold in any locale.
		String fail = page.getString(R.string.download_db_fail);
		waitFor("the download failure toast", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(nextStartedActivity());

		server.home().databaseUnreadable = false;
		signIn();
		List<String> rooms = new ArrayList<String>();
		for (Room room : DB.getInstance().getRooms())
			rooms.add(room.getRoomName());
		assertEquals(new ArrayList<String>(server.home().rooms().values()), rooms);
	}

	@Test
	public void wrongPasswordAndMissingNameShowTheirMessages() {
		WelcomePageLogin page = Robolectric.buildActivity(WelcomePageLogin.class).setup().get();
		fillLogin(page, server.address(), "Home", CloudServer.EMAIL, "wrong");
		page.onLoginClick(null);
		String wrong = page.getString(R.string.welcome_login_wrong_parameter);
		waitFor("the wrong-password toast", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(nextStartedActivity());

		// The empty second field is rejected with a toast checked without waiting, so that check
		// happens on the click itself, before any request.
		fillLogin(page, server.address(), "", CloudServer.EMAIL, CloudServer.PASSWORD);
		page.onLoginClick(null);
		assertEquals(page.getString(R.string.welcome_login_inputitem), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgotPasswordAsksTheServer() {
		WelcomePageLogin page = Robolectric.buildActivity(WelcomePageLogin.class).setup().get();
		// With an empty user name field, onMailClick toasts the input-email message at once and
		// opens no dialog.
		fillLogin(page, server.address(), "", "", "");
		page.onMailClick(null);
		assertEquals(page.getString(R.string.account_mobile_get_mobile_password_fail_inputemail),
				ShadowToast.getTextOfLatestToast());

		assertEquals(page.getString(R.string.account_mobile_get_mobile_password_success),
				askPassword(page, CloudServer.EMAIL));
		assertEquals(page.getString(R.string.account_mobile_get_mobile_password_fail_reason),
				askPassword(page, "nobody@home.example"));
	}

	/**
	 * Puts the email in the user name field, confirms the dialog that onMailClick opens, and
	 * returns the message of the reply dialog that replaces it.
	 */
	private String askPassword(WelcomePageLogin page, String email) {
		((EditText) page.findViewById(R.id.welcome_login_username_textfield)).setText(email);
		page.onMailClick(null);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The latest dialog changes only when the reply dialog is shown, so comparing references
		// is enough.
		waitFor("the reply dialog", () -> ShadowAlertDialog.getLatestDialog() != confirm);
		return org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void backOpensAccountListOnceAnAccountExists() {
		WelcomePageLogin page = Robolectric.buildActivity(WelcomePageLogin.class).setup().get();
		page.onBackClick1(null);
		assertNull(nextStartedActivity());
		prefs().edit().putBoolean("first_time_use", false).commit();
		page.onBackClick1(null);
		assertEquals(AccountInfo.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void silentSignInAfterTheServerForgetsTheSession() {
		signIn();
		// After the server drops its sessions, the auto-login request must sign in again without
		// any user action and still get a success reply.
		server.forgetSessions();
		String reply = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(
				"https://" + server.address() + "/cloud/servlet/DeploymentServlet?action=checkiscloud", 30000, 30000);
		assertTrue(reply, reply.contains("success"));
	}
}
