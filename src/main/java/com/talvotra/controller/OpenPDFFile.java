/*
 * Opens the notice PDF from the app's files folder with PDFBox and hands it to a PagesView, which
 * draws the pages and updates the page label. A search first steps between hits already found on
 * the current result page. Only when it runs past them does it start a Finder on a worker thread,
 * which scans the other pages and reports back through runOnUiThread tasks. currentFindResultPage
 * and currentFindResultNumber hold the search position, and onClickFindHide resets them.
 */
package com.talvotra.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvotra.view.ActionBar;
import com.talvotra.view.PagesView;
import com.talvotra.view.StatusBar;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Shows the PDF notice that Noticeboard saved as <files>/temp.pdf, with text search. */
public class OpenPDFFile extends BaseActivity {
	private static final String classTag = "OpenPDFFile";

	private PDDocument pdf;
	PagesView pagesView;
	View findButtonsLayout;
	/** The page and number of the current find result; null when no search is shown. */
	Integer currentFindResultPage;
	Integer currentFindResultNumber;
	private String findText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noticeboard_pdf);

		status = (StatusBar) findViewById(R.id.noticeboardpdf_status);
		action = (ActionBar) findViewById(R.id.noticeboardpdf_action);
		findButtonsLayout = findViewById(R.id.noticepdf_find_buttons);

		// PDFBox needs its resources initialised before the document is loaded.
		PDFBoxResourceLoader.init(getApplicationContext());
		try {
			pdf = PDDocument.load(new File(getFilesDir(), "temp.pdf"));
		} catch (IOException e) {
			Log.e("SmartHome", classTag + ": cannot open the notice", e);
			Toast.makeText(getApplicationContext(), R.string.downloadnoticefail, Toast.LENGTH_LONG).show();
			// Without the document there is nothing to show; the return keeps the rest of onCreate
			// from using a null pdf.
			finish();
			return;
		}
		pagesView = new PagesView(this, pdf, (TextView) findViewById(R.id.noticepdf_page));
		((ViewGroup) findViewById(R.id.noticepage)).addView(pagesView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (pdf != null)
				pdf.close();
		} catch (IOException e) {
			Log.e("SmartHome", classTag + ": close", e);
		}
	}

	public void onClickFind(View v) {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.find_dialog_title).setView(input)
				.setPositiveButton(R.string.find_go_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clears the previous search first, so find(true) starts from the page on
						// screen rather than after an old hit.
						onClickFindHide(null);
						findText = input.getText().toString();
						find(true);
					}
				}).setNegativeButton(R.string.find_cancel_button, null).show();
	}

	public void onClickFindNext(View v) {
		find(true);
	}

	public void onClickFindPrev(View v) {
		find(false);
	}

	public void onClickFindHide(View v) {
		pagesView.setFindMode(false);
		currentFindResultPage = null;
		currentFindResultNumber = null;
		findButtonsLayout.setVisibility(View.GONE);
	}

	/** Shows the next/previous hit on the page, or searches the following pages for one. */
	private void find(boolean forward) {
		if (currentFindResultPage != null) {
			// With 3 hits, number 1 going forward moves to 2; number 2 going forward gives 3,
			// which is out of range and starts a search of the following pages.
			int next = currentFindResultNumber + (forward ? 1 : -1);
			if (next >= 0 && next < pagesView.getFindResults().size()) {
				currentFindResultNumber = next;
				pagesView.scrollToFindResult(next);
				return;
			}
		}
		new Thread(new Finder(this, forward)).start();
	}

	/** Searches page by page on a worker thread, showing its progress in a dialog that can cancel it. */
	static class Finder implements Runnable, DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
		final OpenPDFFile parent;
		final boolean forward;
		final String text;
		final int pageCount;
		final int startingPage;
		AlertDialog dialog;
		private volatile boolean cancelled = false;

		Finder(OpenPDFFile parent, boolean forward) {
			this.parent = parent;
			this.forward = forward;
			// The text is copied at construction, so a search typed later does not change a
			// running one.
			this.text = parent.findText;
			this.pageCount = parent.pagesView.getPageCount();
			// Continuing a search starts on the neighbouring page and wraps: with 5 pages, forward
			// from page 4 gives (4 + 5 + 1) % 5 = 0 and backward from page 0 gives 4. A fresh
			// search includes the current page.
			if (parent.currentFindResultPage != null)
				startingPage = (parent.currentFindResultPage + pageCount + (forward ? 1 : -1)) % pageCount;
			else
				startingPage = parent.pagesView.getCurrentPage();
		}

		public void run() {
			// The latch runnable is posted after the dialog tasks, and UI tasks run in posting
			// order, so once it counts down those tasks have run and the dialog field can be read.
			final CountDownLatch dialogShown = new CountDownLatch(1);
			parent.runOnUiThread(new OpenPDFFileFinderCreateDialog(this));
			parent.runOnUiThread(new OpenPDFFileFinderShowDialog(this));
			parent.runOnUiThread(new Runnable() {
				public void run() {
					dialogShown.countDown();
				}
			});
			try {
				dialogShown.await();
			} catch (InterruptedException e) {
				return;
			}
			// Visits each page once and checks cancelled between pages, so a page already being
			// searched finishes first; backward from page 3 of 5 visits 3, 2, 1, 0, 4.
			for (int i = 0; i < pageCount && !cancelled; i++) {
				int page = (startingPage + pageCount + (forward ? i : -i)) % pageCount;
				parent.runOnUiThread(new OpenPDFFileFinderUpdateDialog(this, page));
				List<PagesView.FindResult> results = parent.pagesView.find(text, page);
				if (!results.isEmpty()) {
					parent.runOnUiThread(new OpenPDFFileFinderDismissDialog(this, dialog));
					parent.runOnUiThread(new OpenPDFFileFinderShowResults(this, results, page));
					return;
				}
			}
			parent.runOnUiThread(new OpenPDFFileFinderDismissDialog(this, dialog));
		}

		public void onCancel(DialogInterface dialog) {
			// Called on the UI thread while run loops on the worker, hence the volatile flag.
			cancelled = true;
		}

		public void onClick(DialogInterface dialog, int which) {
			cancelled = true;
		}
	}
}
