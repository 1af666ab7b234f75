/*
 * Robolectric tests of the main page SmartHomeGL after a sign-in. They cover the carousel of tiles
 * built from the stored main_menu JSON, the Level2MenuGL sub-menu, tool icons that fall back to
 * the app's own, the quick-launch scene buttons with each failure message, the home and back
 * buttons, and the screen saver. Gestures are built as MotionEvents on the carousel view, and the
 * main looper is idled after each one so the handlers have run before the assertions. Several
 * tests change preferences or the database first and then build a new SmartHomeGL, so the changed
 * values are in place when the page is set up.
 */
package com.talvotra.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvotra.service.CallliftService;
import com.talvotra.unit.DB;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

@Config(qualifiers = "w1280dp-h800dp")
public class MainPageTest extends CloudTestBase {

	/** A quick horizontal swipe over the carousel: dx < 0 brings the next tile to the centre. */
	private static void swipe(View carousel, float dx) {
		// Every event shares the down time t; four MOVE steps 5 ms apart advance dx/4 each (dx =
		// -40 gives x-10, x-20, x-30, x-40), then UP lands at x+dx at t+20.
		long t = SystemClock.uptimeMillis();
		float x = carousel.getWidth() / 2f, y = carousel.getHeight() / 2f;
		carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
		carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
		// Runs the work queued on the main thread, so the new centre tile's name is set before the
		// caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(View carousel) {
		// DOWN and UP at the centre, 50 ms apart and with no movement, so the carousel sees a tap
		// on the centre tile and not a swipe.
		long t = SystemClock.uptimeMillis();
		float x = carousel.getWidth() / 2f, y = carousel.getHeight() / 2f;
		carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the main page directly, not from the intent that signIn returns.
	 */
	private static SmartHomeGL openMainPage() {
		signIn();
		return Robolectric.buildActivity(SmartHomeGL.class).setup().get();
	}

	@Test
	public void carouselShowsTheMenuAndEachTileOpensItsScreen() throws Exception {
		SmartHomeGL main = openMainPage();
		View carousel = main.findViewById(R.id.coverflowglview);
		JSONArray menu = new JSONObject(prefs().getString("main_menu", "")).getJSONArray("mainmenu");
		assertEquals("Lighting", text(main, R.id.menuname_en));
		assertEquals(menu.getJSONObject(0).getString("zh-hant"), text(main, R.id.menuname_ch));
		// A positive dx moves backwards; on the first tile this must leave Lighting in place.
		swipe(carousel, 40);
		assertEquals("the first tile stays", "Lighting", text(main, R.id.menuname_en));

		// Each pass checks the centre tile's name against entry i, taps it, checks what it
		// started, then swipes forward to entry i+1.
		for (int i = 0; i < menu.length(); i++) {
			String id = menu.getJSONObject(i).getString("id");
			assertEquals(menu.getJSONObject(i).getString("en"), text(main, R.id.menuname_en));
			tap(carousel);
			Intent started = nextStartedActivity();
			// Only some ids get extra checks on their intent; every id that starts a page is also
			// checked against expectedScreen below.
			switch (id) {
			case "lighting":
				assertEquals("Light", started.getStringExtra("deviceType"));
				assertEquals(prefs().getInt("current_account_id", -1), started.getIntExtra("accountid", -2));
				break;
			case "curtain":
				assertEquals("Curtain", started.getStringExtra("deviceType"));
				break;
			case "ac":
				assertTrue(started.getBooleanExtra("airCon_device", false));
				break;
			case "nextmenu":
				assertEquals(menu.getJSONObject(i).getString("nextmenu"), started.getStringExtra("jsonString"));
				break;
			case "logo":
				assertNull(started);
				break;
			// The lift call starts a service instead of a page and shows the status_calllift
			// indicator.
			case "calllift":
				assertNull(started);
				assertNotNull(nextStartedService(CallliftService.class));
				assertEquals(View.VISIBLE, main.findViewById(R.id.status_calllift).getVisibility());
				break;
			}
			if (started != null)
				assertEquals(id, expectedScreen(id), started.getComponent().getShortClassName());
			swipe(carousel, -40);
		}
		// The loop ends with a forward swipe on the last tile, which must leave that tile in the
		// centre.
		assertEquals("the last tile stays", menu.getJSONObject(menu.length() - 1).getString("en"), text(main, R.id.menuname_en));
	}

	/**
	 * Maps a menu id to the short class name of the activity its tile must start; ids not listed,
	 * such as "logo" or "calllift", give null.
	 */
	private static String expectedScreen(String id) {
		switch (id) {
		case "lighting": case "curtain": return ".RoomMode";
		case "ac": case "av": return ".IrModeNew";
		case "scenario": return ".ScenarioMode";
		case "nextmenu": return ".Level2MenuGL";
		case "cctv": return ".HelpPage";
		case "cctv_home": return ".CCTVModeForGainCity";
		case "notice": return ".Noticeboard";
		case "caretaker": return ".CareTaker";
		default: return null;
		}
	}

	@Test
	public void subMenuDownloadsMissingIconsAndOpensItsEntries() throws Exception {
		signIn();
		// Entry 5 of mainmenu carries the sub-menu in its nextmenu field; its tiles are checked
		// below as Lighting, Notices, a HelpPage tile and Caretaker.
		String subMenu = new JSONObject(prefs().getString("main_menu", "")).getJSONArray("mainmenu").getJSONObject(5).getString("nextmenu");
		File icon = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notice.png");
		// Deleting notice.png and removing ":notice.png" from icon_name makes that icon missing in
		// both places, and clearing the request log leaves only what Level2MenuGL fetches.
		icon.delete();
		prefs().edit().putString("icon_name", prefs().getString("icon_name", "").replace(":notice.png", "")).commit();
		server.clearRequests();

		Activity sub = Robolectric.buildActivity(Level2MenuGL.class, new Intent().putExtra("jsonString", subMenu)).setup().get();
		View carousel = sub.findViewById(R.id.settings_menu);
		// The sub-menu shows its first tile only after setup, so the test waits for the name.
		waitFor("the sub-menu", () -> text(sub, R.id.settingname_en).equals("Lighting"));
		assertTrue(icon.length() > 0);
		// Only the missing icon is fetched; lighting.png, still on disk and listed, is not
		// downloaded again.
		assertTrue(server.requests().contains("/icons/notice.png"));
		assertFalse(server.requests().contains("/icons/lighting.png"));

		String[] screens = { ".RoomMode", ".Noticeboard", ".HelpPage" };
		for (String screen : screens) {
			tap(carousel);
			Intent started = nextStartedActivity();
			assertEquals(screen, started.getComponent().getShortClassName());
			if (screen.equals(".RoomMode"))
				assertEquals("Light", started.getStringExtra("deviceType"));
			swipe(carousel, -40);
		}
		// After three forward swipes, the fourth tile is in the centre.
		assertEquals("Caretaker", text(sub, R.id.settingname_en));
	}

	/** The menu with an entry of a kind the app does not know ("weather", a lighting tile's copy) after its first entry. */
	private static String withUnknownEntry(JSONArray menu) throws Exception {
		// The copy is made through toString, so setting id and en does not change the first entry
		// itself; e.g. [Lighting, Curtain, ...] becomes [Lighting, Weather, Curtain, ...].
		JSONArray with = new JSONArray().put(menu.get(0)).put(new JSONObject(menu.getJSONObject(0).toString()).put("id", "weather").put("en", "Weather"));
		for (int i = 1; i < menu.length(); i++)
			with.put(menu.get(i));
		return with.toString();
	}

	@Test
	public void anUnknownMenuEntryOpensNothingAndTheNextTilesOpenTheirOwnScreens() throws Exception {
		signIn();
		JSONObject toc = new JSONObject(prefs().getString("main_menu", ""));
		String subMenu = withUnknownEntry(toc.getJSONArray("mainmenu").getJSONObject(5).getJSONArray("nextmenu"));
		// main_menu is rewritten with the mainmenu key only, so the new page builds its carousel
		// from the list with Weather in it.
		prefs().edit().putString("main_menu", "{\"mainmenu\":" + withUnknownEntry(toc.getJSONArray("mainmenu")) + "}").commit();

		SmartHomeGL main = Robolectric.buildActivity(SmartHomeGL.class).setup().get();
		View carousel = main.findViewById(R.id.coverflowglview);
		// One swipe from Lighting brings Weather to the centre; its tap starts nothing, and the
		// following Curtain tile must still open Curtain.
		swipe(carousel, -40);
		assertEquals("Weather", text(main, R.id.menuname_en));
		tap(carousel);
		assertNull(nextStartedActivity());
		swipe(carousel, -40);
		assertEquals("Curtain", text(main, R.id.menuname_en));
		tap(carousel);
		assertEquals("Curtain", nextStartedActivity().getStringExtra("deviceType"));

		Activity sub = Robolectric.buildActivity(Level2MenuGL.class, new Intent().putExtra("jsonString", subMenu)).setup().get();
		View subCarousel = sub.findViewById(R.id.settings_menu);
		waitFor("the sub-menu", () -> text(sub, R.id.settingname_en).equals("Lighting"));
		swipe(subCarousel, -40);
		assertEquals("Weather", text(sub, R.id.settingname_en));
		tap(subCarousel);
		assertNull(nextStartedActivity());
		swipe(subCarousel, -40);
		assertEquals("Notices", text(sub, R.id.settingname_en));
		tap(subCarousel);
		assertEquals(".Noticeboard", nextStartedActivity().getComponent().getShortClassName());
	}

	/**
	 * The looper is idled so that the dialog opened by the long click exists before the caller
	 * reads it.
	 */
	private static void longPress(Button button) {
		button.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void runScene(SmartHomeGL main, Button button) {
		// Clearing the toasts first lets the wait see only this scene's reply and not an earlier
		// toast.
		ShadowToast.reset();
		main.scene_btn_clicked(button);
		waitFor("the scene's reply", () -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void toolIconsNotInTheFilesFolderFallBackToTheAppsOwn() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);	// a missing or empty file decodes to null, as on a device
		signIn();
		// The stored menu names tool icons that were not downloaded: none for bg, an empty file for home (a failed download)
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "home.png").createNewFile();
		JSONObject menu = new JSONObject(prefs().getString("main_menu", ""));
		// The stored menu now names bg and home theme images under the server's files, which the
		// page looks for in the files folder.
		menu.put("image", new JSONObject().put("bg", server.fileBase() + "/theme/bg.png")
				.put("home", server.fileBase() + "/theme/home.png"));
		prefs().edit().putString("main_menu", menu.toString()).commit();

		SmartHomeGL main = Robolectric.buildActivity(SmartHomeGL.class).setup().get();
		// A missing bg file leaves the page background on the app's general_bg drawable, and the
		// empty home.png still leaves the home button with a drawable.
		assertEquals(R.drawable.general_bg, shadowOf(main.findViewById(R.id.smarthomegl_with_scene_quick_launch)
				.getBackground()).getCreatedFromResId());
		assertNotNull(((android.widget.ImageView) main.findViewById(R.id.action_home)).getDrawable());
	}

	@Test
	public void sceneButtonIsAssignedRunsTheSceneAndIsRemoved() {
		SmartHomeGL main = openMainPage();
		Button button = (Button) main.findViewById(R.id.scene_btn1);
		assertEquals("+", button.getText().toString());
		longPress(button);
		AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The long-press list has one row for each scene the server's home holds; row 1 is "Good
		// Night", scene id 2.
		assertEquals(server.home().scenes().size(), list.getListView().getCount());
		shadowOf(list).clickOnItem(1);
		assertEquals("Good Night", button.getText().toString());
		int account = prefs().getInt("current_account_id", -1);
		// The key is the account id and the button number run together, e.g. account 7 and button
		// 1 give "scene_quick_launch_id_71".
		assertEquals(2, prefs().getInt("scene_quick_launch_id_" + account + "1", -1));

		runScene(main, button);
		assertEquals(main.getString(R.string.scenario_process_done), ShadowToast.getTextOfLatestToast());
		// Every device in scene 2 must now hold the value that the scene gives it on the server.
		server.home().scene(2).values().forEach((device, value) -> assertEquals(value, server.home().value(device)));

		longPress(button);
		AlertDialog remove = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(remove).getMessage().toString().contains("Good Night"));
		remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("+", button.getText().toString());
		// The default here is 0, so reading -1 shows that removal stores -1 and does not just
		// delete the key.
		assertEquals(-1, prefs().getInt("scene_quick_launch_id_" + account + "1", 0));
	}

	@Test
	public void eachSceneFailureShowsItsMessage() {
		SmartHomeGL main = openMainPage();
		int account = prefs().getInt("current_account_id", -1);
		// Scene 99 exists only in the local database, so running it gets the not-found reply from
		// the server.
		DB.getInstance().getWritableDatabase().execSQL("INSERT INTO scenario (scenarioID, scenarioName) VALUES (99, 'Gone')");
		int[] scenes = { 1, 2, 3, 99 };
		for (int i = 0; i < 4; i++)
			prefs().edit().putInt("scene_quick_launch_id_" + account + (i + 1), scenes[i]).commit();
		// A new page is built so that the four buttons pick up scenes 1, 2, 3 and 99 from the
		// preferences just written.
		main = Robolectric.buildActivity(SmartHomeGL.class).setup().get();
		Button[] buttons = new Button[4];
		for (int i = 0; i < 4; i++)
			buttons[i] = (Button) main.findViewById(main.getResources().getIdentifier("scene_btn" + (i + 1), "id", main.getPackageName()));

		runScene(main, buttons[3]);
		assertEquals(main.getString(R.string.scenario_notfound), ShadowToast.getTextOfLatestToast());

		// The first device of scene 3 is made unreachable for one run and restored afterwards, so
		// later runs of scene 3 reach it.
		int device = server.home().scene(3).values().keySet().iterator().next();
		server.home().unreachable.add(device);
		runScene(main, buttons[2]);
		assertEquals(main.getString(R.string.scenario_device_unreachable), ShadowToast.getTextOfLatestToast());
		server.home().unreachable.remove(device);

		// With each scene taking a minute, a second run of scene 1 is refused as already
		// triggered, and with scenes 1 and 2 still running, scene 3 is refused as the queue being
		// full.
		server.home().sceneMillis = 60000;
		runScene(main, buttons[0]);
		runScene(main, buttons[0]);
		assertEquals(main.getString(R.string.scenario_already_triggered), ShadowToast.getTextOfLatestToast());
		runScene(main, buttons[1]);
		runScene(main, buttons[2]);
		assertEquals(main.getString(R.string.scenario_queue_full), ShadowToast.getTextOfLatestToast());

		// a server that does not know the action answers plain text; the next scene can still be run
		server.servlet("CarrotControlServlet", true).action("triggerscene", call -> CloudServer.UNKNOWN_ACTION);
		runScene(main, buttons[0]);
		assertEquals(main.getString(R.string.msg_scenario_failed), ShadowToast.getTextOfLatestToast());

		// With the server stopped, the request itself fails and the page shows the server-failure
		// message.
		server.stop();
		runScene(main, buttons[2]);
		assertEquals(main.getString(R.string.msg_ha_server_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressWithNoScenesSaysSo() {
		signIn();
		// With every scene deleted, a long press shows a message instead of the scene list.
		DB.getInstance().getWritableDatabase().execSQL("DELETE FROM scenario");
		SmartHomeGL main = Robolectric.buildActivity(SmartHomeGL.class).setup().get();
		longPress((Button) main.findViewById(R.id.scene_btn1));
		assertEquals(main.getString(R.string.scene_quick_launch_no_scene),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void homeAndBackButtons() {
		signIn();
		Activity help = Robolectric.buildActivity(HelpPage.class).setup().get();
		help.findViewById(R.id.action_back).performClick();
		// Back only finishes the page; home also finishes it and starts the main page with
		// FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue(help.isFinishing());

		help = Robolectric.buildActivity(HelpPage.class).setup().get();
		help.findViewById(R.id.action_home).performClick();
		assertTrue(help.isFinishing());
		Intent home = nextStartedActivity();
		assertEquals("com.talvotra.controller.action.MAIN_PAGE", home.getAction());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// a screen under it that comes back while going home closes itself on the way
		Activity under = Robolectric.buildActivity(HelpPage.class).setup().get();
		assertTrue(under.isFinishing());
		assertEquals("com.talvotra.controller.action.MAIN_PAGE", nextStartedActivity().getAction());
		// Once SmartHomeGL has been set up again, a new HelpPage no longer closes itself.
		Robolectric.buildActivity(SmartHomeGL.class).setup();
		assertFalse(Robolectric.buildActivity(HelpPage.class).setup().get().isFinishing());
	}

	@Test
	public void screenSaverOpensWhenIdleAndATouchClosesIt() {
		SmartHomeGL main = openMainPage();
		// Idling for the whole timeout without a touch starts the black screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseActivity.SCREEN_TIMEOUT));
		Intent saver = nextStartedActivity();
		assertEquals(".BlackScreen", saver.getComponent().getShortClassName());

		Activity black = Robolectric.buildActivity(BlackScreen.class, saver).setup().get();
		long t = SystemClock.uptimeMillis();
		// A single touch-down finishes the black screen and leaves the main page running.
		black.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(black.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aTouchPutsTheScreenSaverOff() {
		SmartHomeGL main = openMainPage();
		// The touch comes one second before the timeout, and only one more second passes, so the
		// saver must not start yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseActivity.SCREEN_TIMEOUT - 1000));
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull("touched a second ago", nextStartedActivity());

		// Robolectric's clock does not move System.currentTimeMillis: the touch is put a minute back
		main.lastTouchTime -= BaseActivity.SCREEN_TIMEOUT;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseActivity.SCREEN_TIMEOUT));
		assertEquals(".BlackScreen", nextStartedActivity().getComponent().getShortClassName());
	}
}
