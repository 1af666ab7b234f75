/*
 * Checks the scene screen against the test cloud server: the list of scene names, the confirmation
 * asked before a scene runs, and what a run changes on the server or reports when it fails.
 * runScene drives the whole exchange of tap, question, OK, progress dialog and reply, and hands
 * back the question for the title and message checks.
 */
package com.talvotra.controller;

import static com.talvotra.controller.RoomModeTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.talvotra.unit.DB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScenarioModeTest extends CloudTestBase {

	private static String name(ScenarioMode screen, int i) {
		return ((TextView) row(screen, R.id.scenarioMode_scenarioList, i).findViewById(R.id.scenario_scenarioName)).getText().toString();
	}

	/** Taps scene row i and answers the question with OK. */
	private static AlertDialog runScene(ScenarioMode screen, int i) {
		((ListView) screen.findViewById(R.id.scenarioMode_scenarioList)).performItemClick(row(screen, R.id.scenarioMode_scenarioList, i), i, i);
		waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The progress dialog is found as the first latest dialog other than the question, and it
		// is captured before its reply closes it.
		waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog() != question);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("the reply", () -> !progress.isShowing());
		return question;
	}

	@Test
	public void scenesAreListedAndOkRunsTheTappedOne() {
		signIn();
		// Scenes come from the local scenario table, whose first three rows are the ones checked.
		ScenarioMode screen = Robolectric.buildActivity(ScenarioMode.class).setup().get();
		assertEquals("Welcome Home", name(screen, 0));
		assertEquals("Good Night", name(screen, 1));
		assertEquals("Movie Time", name(screen, 2));

		AlertDialog question = runScene(screen, 1);
		// The title keeps the leading space and quotes the scene name.
		assertEquals(" Scene \"Good Night\"", shadowOf(question).getTitle().toString());
		assertEquals(screen.getString(R.string.scenario_process_confirm), shadowOf(question).getMessage().toString());
		// Running Good Night sets device 4 to 20 and leaves device 1 off; no toast means no
		// failure was reported.
		assertEquals(20, (int) server.home().value(4));
		assertEquals(0, (int) server.home().value(1));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sceneTheServerDoesNotKnowAndNoScenesAreReported() {
		signIn();
		// Scene 9 exists only in the local table, so it is listed fourth, at row 3, and the server
		// rejects it.
		DB.getInstance().getWritableDatabase().execSQL("INSERT INTO scenario VALUES (9, 'Party', 9)");
		ScenarioMode screen = Robolectric.buildActivity(ScenarioMode.class).setup().get();
		runScene(screen, 3);
		// The server's failure is shown as the no-device message.
		waitFor("the fail message", () -> screen.getString(R.string.scene_no_device).equals(ShadowToast.getTextOfLatestToast()));

		// With the table empty, the message is already shown when setup returns, so no wait is
		// needed.
		DB.getInstance().getWritableDatabase().execSQL("DELETE FROM scenario");
		Robolectric.buildActivity(ScenarioMode.class).setup();
		assertEquals(screen.getString(R.string.error_noScenario), ShadowToast.getTextOfLatestToast());
	}
}
