/*
 * Robolectric tests of the notice board, with a sign-in before each test. They cover the list rows
 * fetched in the device language, image notices opened in OpenJPGFile's WebView, PDF notices
 * opened in OpenPDFFile, notices that cannot be shown, and the PDF viewer's page turning and text
 * search. openBoard waits for the expected row count and lays the ListView out by hand, so
 * getChildAt returns real rows. Tests that need more notices add them to server.notices() before
 * opening the board, which moves the default ones down.
 */
package com.talvotra.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvotra.view.PagesView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import cloud.CarrotENoticeServlet.Notice;

public class NoticeboardTest extends CloudTestBase {

	@Before
	public void signInFirst() {
		signIn();
	}

	/** Opens the notice board as the main page's "notice" tile does, and waits for its rows. */
	private static ListView openBoard(int rows) {
		Noticeboard board = Robolectric.buildActivity(Noticeboard.class).setup().get();
		ListView list = (ListView) board.findViewById(R.id.noticeListView);
		waitFor("the notices", () -> list.getCount() == rows);
		// Without a measure and a layout the ListView creates no child rows, and getChildAt would
		// return null.
		list.measure(0, 0);
		list.layout(0, 0, 800, 1200);
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Intent tap(ListView list, int row) {
		// The row index serves as both position and id.
		list.performItemClick(list.getChildAt(row), row, row);
		// A one-element array lets the lambda keep the intent it polled, since a lambda cannot
		// assign a local variable.
		Intent[] started = new Intent[1];
		waitFor("a started page", () -> (started[0] = nextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void listShowsTitleDateAndPreviewOfEachNoticeInTheDeviceLanguage() {
		ListView list = openBoard(2);
		// The default locale in tests gives lang=en; count=999 asks for all notices at once.
		assertTrue(server.requests().contains("CarrotENoticeServlet?action=getpage&count=999&lang=en"));
		View row = list.getChildAt(0);
		assertEquals("Lift maintenance", text(row, R.id.notice_title));
		assertEquals("2024-06-03", text(row, R.id.notice_time));
		assertEquals(64, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.notice_preview)).getDrawable()).getBitmap().getWidth());
		assertEquals("Water and boiler works", text(list.getChildAt(1), R.id.notice_title));
		assertTrue(server.requests().contains("/notices/works-preview.png"));
	}

	@Test
	public void taiwanAndChinaGetTraditionalAndSimplifiedChineseNotices() {
		Locale before = Locale.getDefault();
		// The default locale is restored in finally, so a failed assertion does not leave Chinese
		// in place for later tests.
		try {
			Locale.setDefault(Locale.TAIWAN);
			assertEquals("電梯保養", text(openBoard(2).getChildAt(0), R.id.notice_title));
			Locale.setDefault(Locale.CHINA);
			assertEquals("电梯保养", text(openBoard(2).getChildAt(0), R.id.notice_title));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void imageNoticeIsDownloadedAndShownInTheWebView() throws Exception {
		Intent open = tap(openBoard(2), 0);
		assertEquals(OpenJPGFile.class.getName(), open.getComponent().getClassName());
		String path = open.getStringExtra("imagepath");
		assertArrayEquals(CloudServer.png("lift"), Files.readAllBytes(Paths.get(path)));
		OpenJPGFile viewer = Robolectric.buildActivity(OpenJPGFile.class, open).setup().get();
		assertEquals("file:///" + path, shadowOf((WebView) viewer.findViewById(R.id.openimage_web)).getLastLoadedUrl());
	}

	@Test
	public void noticesThatCannotBeShownLeaveTheOthersOpenable() {
		String preview = server.fileBase() + "/notices/lift-preview.png";
		// Inserting at 0 and 1 pushes the two default notices to rows 2 and 3, so the board shows
		// four rows.
		server.notices().add(0, new Notice("en", "House rules", "2024-06-10", preview, server.fileBase() + "/notices/rules.html"));
		server.notices().add(1, new Notice("en", "Old works", "2024-01-08", preview, server.fileBase() + "/notices/removed.pdf"));
		ListView list = openBoard(4);
		list.performItemClick(list.getChildAt(0), 0, 0);	// neither an image nor a PDF: nothing opens
		// Row 1's PDF link points to no file, so its download fails with a toast and no page
		// starts.
		list.performItemClick(list.getChildAt(1), 1, 1);
		String fail = RuntimeEnvironment.getApplication().getString(R.string.downloadnoticefail);
		waitFor("the failure toast", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(nextStartedActivity());
		// Row 2, the original lift image notice, must still open after the two failures.
		assertEquals(OpenJPGFile.class.getName(), tap(list, 2).getComponent().getClassName());
	}

	/**
	 * Row 1 of the default board is the PDF notice; laying out pagesView at 800x1000 gives taps
	 * and search hits real coordinates.
	 */
	private static OpenPDFFile openWorksNotice() {
		Intent open = tap(openBoard(2), 1);
		assertEquals(OpenPDFFile.class.getName(), open.getComponent().getClassName());
		OpenPDFFile viewer = Robolectric.buildActivity(OpenPDFFile.class, open).setup().get();
		viewer.pagesView.layout(0, 0, 800, 1000);
		return viewer;
	}

	private static String page(OpenPDFFile viewer) {
		return ((TextView) viewer.findViewById(R.id.noticepdf_page)).getText().toString();
	}

	/** Types the text into the find dialog and starts the search; returns that dialog. */
	private static AlertDialog search(OpenPDFFile viewer, String text) {
		viewer.onClickFind(null);
		// The custom view of the find dialog is the EditText that holds the search text.
		AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(find).getView()).setText(text);
		find.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return find;
	}

	private static void assertHit(OpenPDFFile viewer, int page, int number, String label) {
		// currentFindResultPage is checked for null before it is compared with an int, which would
		// unbox it; pages count from zero, so page 1 is labelled "Page 2 of 3".
		waitFor("hit " + number + " on page " + page, () -> viewer.currentFindResultPage != null
				&& viewer.currentFindResultPage == page && viewer.currentFindResultNumber == number);
		assertEquals(label, page(viewer));
		assertEquals(View.VISIBLE, viewer.findButtonsLayout.getVisibility());
	}

	@Test
	public void aPdfNoticeThatIsNoPdfClosesTheViewerWithTheFailure() {
		// The served broken.pdf holds HTML, so the viewer cannot open it, finishes, and shows the
		// download failure.
		String broken = server.file("/notices/broken.pdf", () -> "<html>Server error</html>".getBytes());
		server.notices().add(0, new Notice("en", "Broken", "2024-06-10", server.fileBase() + "/notices/lift-preview.png", broken));
		OpenPDFFile viewer = Robolectric.buildActivity(OpenPDFFile.class, tap(openBoard(3), 0)).setup().get();
		assertTrue(viewer.isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.downloadnoticefail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pdfNoticeOpensOnPageOneOfThreeAndATapOnTheRightTurnsThePage() {
		OpenPDFFile viewer = openWorksNotice();
		assertEquals("Page 1 of 3", page(viewer));
		// An UP at x=700 falls in the right part of the 800-wide view and moves from page 1 to
		// page 2.
		viewer.pagesView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 700, 500, 0));
		assertEquals("Page 2 of 3", page(viewer));
	}

	@Test
	public void searchShowsTheHitsPageAndNextPreviousMoveThroughTheHits() {
		OpenPDFFile viewer = openWorksNotice();
		AlertDialog find = search(viewer, "boiler");
		assertHit(viewer, 1, 0, "Page 2 of 3");
		// The progress dialog is a different dialog from the find dialog, and it has closed by the
		// time the first hit shows.
		AlertDialog searching = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(searching != find && !searching.isShowing());
		assertEquals("Searching for boiler", shadowOf(searching).getTitle().toString());
		List<PagesView.FindResult> hits = viewer.pagesView.getFindResults();
		assertEquals(2, hits.size());	// "Boiler room" over "The boiler room"
		// The first hit must lie fully above the second one and start further left.
		assertTrue(hits.get(0).box.bottom <= hits.get(1).box.top && hits.get(0).box.left < hits.get(1).box.left);

		// Next moves to the second hit on the same page and then to page 3; previous goes back to
		// the second hit on page 2.
		viewer.onClickFindNext(null);
		assertHit(viewer, 1, 1, "Page 2 of 3");
		viewer.onClickFindNext(null);
		assertHit(viewer, 2, 0, "Page 3 of 3");
		viewer.onClickFindPrev(null);
		assertHit(viewer, 1, 1, "Page 2 of 3");
		viewer.onClickFindHide(null);
		assertEquals(View.GONE, viewer.findButtonsLayout.getVisibility());
	}

	private static void waitForSearchEnd(OpenPDFFile viewer) {
		// Polls every thread's stack until none is inside OpenPDFFile$Finder.run, so the search
		// thread has really finished before its results are checked.
		waitFor("the search to end", () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(stack -> Arrays.toString(stack).contains("OpenPDFFile$Finder.run")));
		waitFor("the dialog to close", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertNull(viewer.currentFindResultPage);
		assertEquals(View.GONE, viewer.findButtonsLayout.getVisibility());
		assertEquals("Page 1 of 3", page(viewer));
	}

	@Test
	public void aWordThatIsNowhereFindsNothingAndCancelStopsTheSearch() {
		OpenPDFFile viewer = openWorksNotice();
		AlertDialog find = search(viewer, "elevator");
		waitFor("the search dialog", () -> ShadowAlertDialog.getLatestDialog() != find);
		waitForSearchEnd(viewer);
		// A search with no hits leaves the progress message at the last page it reached, page 3 of
		// 3.
		assertEquals("Page 3 of 3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		AlertDialog[] searching = new AlertDialog[1];
		synchronized (viewer.pagesView) {	// the search waits on its first page until the user has cancelled
			AlertDialog again = search(viewer, "boiler");
			waitFor("the search dialog", () -> (searching[0] = ShadowAlertDialog.getLatestAlertDialog()) != again
					&& searching[0].isShowing());
			// The search is held on its first page, so the progress message still reads page 1
			// when the negative button cancels it.
			assertEquals("Page 1 of 3", shadowOf(searching[0]).getMessage().toString());
			searching[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor("the cancel to be handled", () -> !searching[0].isShowing());
		}
		waitForSearchEnd(viewer);
		// After the cancel, the search never went past page 1 and left no hit or find buttons
		// behind.
		assertEquals("Page 1 of 3", shadowOf(searching[0]).getMessage().toString());
	}
}
