/*
 * Renders the current page to a bitmap through PDFRenderer when the page changes, and scales it to
 * fit in onDraw. find extracts one page's text with PDFTextStripper and keeps each character's
 * TextPosition to build a box per hit. The caller gathers the hits, hands them over with
 * setFindResults, turns on setFindMode and picks one with scrollToFindResult. Rendering and
 * searching are synchronized on the view.
 */
package com.talvotra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talvotra.controller.R;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page of a PDF document at a time, with the marks of a text search.
 * A tap on the right half turns to the next page, on the left half to the previous one.
 */
public class PagesView extends View {
	private static final String classTag = "PagesView";
	/**
	 * Pages are rendered at twice their point size; onDraw scales the marks, which are in points,
	 * by the same factor.
	 */
	private static final float RENDER_SCALE = 2f;

	/** One hit of a text search: its page and its box in page points (origin top left). */
	public static class FindResult {
		public final int page;
		public final RectF box;

		FindResult(int page, RectF box) {
			this.page = page;
			this.box = box;
		}
	}

	private final PDDocument document;
	private final PDFRenderer renderer;
	private final TextView pageLabel;
	private final Paint markPaint = new Paint();
	/**
	 * Starts at -1 so the constructor's scrollToPage(0) renders page 0.
	 */
	private int currentPage = -1;
	private Bitmap pageBitmap;
	private List<FindResult> findResults = new ArrayList<FindResult>();
	private int currentFindResult = -1;
	private boolean findMode = false;

	public PagesView(Context context, PDDocument document, TextView pageLabel) {
		super(context);
		this.document = document;
		this.renderer = new PDFRenderer(document);
		this.pageLabel = pageLabel;
		scrollToPage(0);
	}

	public int getPageCount() {
		return document.getNumberOfPages();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public synchronized void scrollToPage(int page) {
		if (page != currentPage) {
			try {
				pageBitmap = renderer.renderImage(page, RENDER_SCALE);
			} catch (IOException e) {
				Log.e("SmartHome", classTag + ": cannot render page " + page, e);
				// A failed page draws as blank, but the page number and label still move to it.
				pageBitmap = null;
			}
			currentPage = page;
			// The label counts pages from 1: page 0 of a 12-page document passes 1 and 12.
			pageLabel.setText(getContext().getString(R.string.page_of, page + 1, getPageCount()));
		}
		invalidate();
	}

	public List<FindResult> getFindResults() {
		return findResults;
	}

	public void setFindResults(List<FindResult> findResults) {
		this.findResults = findResults;
	}

	public void setFindMode(boolean findMode) {
		this.findMode = findMode;
		invalidate();
	}

	/** Marks the given hit of the find results as the current one and shows its page. */
	public void scrollToFindResult(int number) {
		currentFindResult = number;
		// The number must index findResults, or get throws.
		scrollToPage(findResults.get(number).page);
	}

	/** The places of the text on the page (0-based), ignoring case; words are taken as parted by one space. */
	public synchronized List<FindResult> find(String text, int page) {
		final StringBuilder chars = new StringBuilder();
		final List<TextPosition> positions = new ArrayList<TextPosition>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String string, List<TextPosition> textPositions) {
					for (TextPosition p : textPositions) {
						chars.append(p.getUnicode());
						// Keeps positions aligned with chars: a glyph whose unicode is two
						// characters maps both of them to the same TextPosition.
						while (positions.size() < chars.length())
							positions.add(p);
					}
					chars.append(' ');
					// The space after each run maps to null, so boxes skip it.
					positions.add(null);
				}
			};
			stripper.setStartPage(page + 1);
			stripper.setEndPage(page + 1);
			stripper.getText(document);
		} catch (IOException e) {
			// On failure, the text gathered so far is still searched.
			Log.e("SmartHome", classTag + ": cannot read the text of page " + page, e);
		}
		List<FindResult> results = new ArrayList<FindResult>();
		String pageText = chars.toString().toLowerCase();
		String wanted = text.toLowerCase();
		// Hits don't overlap because each search starts at the end of the last hit: aa in aaaa
		// gives hits at 0 and 2. An empty text gives none.
		for (int at = pageText.indexOf(wanted); at >= 0 && wanted.length() > 0; at = pageText.indexOf(wanted, at + wanted.length())) {
			RectF box = new RectF();
			for (int i = at; i < at + wanted.length(); i++) {
				TextPosition p = positions.get(i);
				if (p != null)
					box.union(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(), p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
			}
			results.add(new FindResult(page, box));
		}
		return results;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pageBitmap == null)
			return;
		// Example: a 1080 by 1600 view and a 1224 by 1584 bitmap give min(0.882, 1.010) = 0.882.
		float fit = Math.min(getWidth() / (float) pageBitmap.getWidth(), getHeight() / (float) pageBitmap.getHeight());
		canvas.save();
		canvas.scale(fit, fit);
		canvas.drawBitmap(pageBitmap, 0, 0, null);
		if (findMode) {
			// Scaling by the render factor puts boxes given in points onto the bitmap's pixels.
			canvas.scale(RENDER_SCALE, RENDER_SCALE);
			for (int i = 0; i < findResults.size(); i++) {
				if (findResults.get(i).page == currentPage) {
					markPaint.setColor(i == currentFindResult ? 0x8000c000 : 0x60ffd000);
					canvas.drawRect(findResults.get(i).box, markPaint);
				}
			}
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Every release turns the page, even after a drag; pages beyond either end are
			// ignored.
			int page = currentPage + (event.getX() > getWidth() / 2 ? 1 : -1);
			if (page >= 0 && page < getPageCount())
				scrollToPage(page);
		}
		return true;
	}
}
