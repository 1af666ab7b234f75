package com.talvotra.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talvotra.unit.AccountDB;
import com.talvotra.unit.DB;
import com.talvotra.utils.NetworkUtility;
import com.talvotra.view.StatusBar;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import cloud.CloudServer;

/** Runs the app's screens under Robolectric against a new cloud stand-in for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {

	protected static CloudServer server;

	@Before
	public void resetAppState() throws Exception {
		server = CloudServer.start();
		// The app keeps its databases and session in singletons; each test has a new application.
		setStatic(DB.class, "instance", null);
		setStatic(AccountDB.class, "instance", null);
		setStatic(NetworkUtility.class, "haServerNetworkUtility", null);
		setStatic(BaseActivity.class, "goHome", false);
		BaseActivity.isPassLoginState = false;
		BaseActivity.pictureFrame_enabled = true;
		com.talvotra.account.Unit.firmwareid = "";
		CommonUtilities.SERVER_URL = null;
		// The host plays every sound of the app (silent placeholders here) for the stand-in player's default length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds, letting the app's worker threads run. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next service the app started of the given class; others before it are passed over. */
	protected static Intent nextStartedService(Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		return null;
	}

	protected static void fillLogin(WelcomePageLogin page, String server, String name, String email, String password) {
		((EditText) page.findViewById(R.id.welcome_login_serverIP_textfield)).setText(server);
		((EditText) page.findViewById(R.id.welcome_login_displayname_textfield)).setText(name);
		((EditText) page.findViewById(R.id.welcome_login_username_textfield)).setText(email);
		((EditText) page.findViewById(R.id.welcome_login_password_textfield)).setText(password);
	}

	/** Signs in through the login page as a user does and returns the intent of the page it opens. */
	protected static Intent signIn() {
		WelcomePageLogin page = Robolectric.buildActivity(WelcomePageLogin.class).setup().get();
		fillLogin(page, server.address(), "Home", CloudServer.EMAIL, CloudServer.PASSWORD);
		page.onLoginClick(null);
		Intent[] started = new Intent[1];
		waitFor("the main page", () -> (started[0] = nextStartedActivity()) != null);
		return started[0];
	}

	protected static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Gives a screen the status bar that the layouts of the app's other screens carry; returns the bar. */
	protected static StatusBar statusBarOn(BaseActivity screen) {
		StatusBar bar = new StatusBar(screen, null);
		screen.addContentView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		screen.status = bar;
		return bar;
	}
}
