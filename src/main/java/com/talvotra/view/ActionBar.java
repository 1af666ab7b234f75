/*
 * A vertical bar with home and back images and up to three image slots tagged action_0 to
 * action_2. Callers show slots with setNumberOfSelection before filling them. The image, alpha and
 * clickable setters act only on ids below the visible count and log otherwise. setItemSelected and
 * setItemSelectedBitmap show an image for a while; the updateUI handler then replaces it with the
 * settings_ir1 tool icon from Utility.
 */
package com.talvotra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvotra.controller.R;
import com.talvotra.utils.Utility;

public class ActionBar extends LinearLayout {
	private static final String classTag = "ActionBar";

	View v;

	ImageView homeView;
	ImageView backView;

	int selectionCnt = 0;
	int selectionMax = 3;

	/**
	 * Built without a Looper argument, so it runs on the thread that created the view. msg.what
	 * carries the slot id, and each message leaves the settings_ir1 icon in that slot whatever was
	 * shown before.
	 */
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			final ImageView img = (ImageView) v.findViewWithTag("action_"
					+ msg.what);
			img.setImageBitmap(Utility.getToolIconBitmap("settings_ir1"));
		}
	};

	public ActionBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(context.getResources().getColor(R.color.black99));
		setPadding(5, 5, 5, 5);
		setOrientation(LinearLayout.VERTICAL);

		v = LayoutInflater.from(context).inflate(R.layout.bar_action, this,
				true);

		homeView = (ImageView) findViewById(R.id.action_home);
		backView = (ImageView) findViewById(R.id.action_back);

		// Home and back come from downloaded menu images when those exist, else from bundled
		// drawables, through Utility's lookup.
		homeView.setImageBitmap(Utility.getToolIconBitmap("home"));
		backView.setImageBitmap(Utility.getToolIconBitmap("back"));

		setNumberOfSelection(selectionCnt);
	}

	public void setSelection(final int id, final int resId) {
		if (id < selectionCnt) {
			final ImageView img = (ImageView) v.findViewWithTag("action_" + id);
			img.setImageResource(resId);
			// Stores resId on the view under the R.id.res_id key; the bitmap setters leave that
			// tag unchanged.
			img.setTag(R.id.res_id, resId);
		} else {
			Log.e("SmartHome", "ActionBar: setSelection() fail - " + id + ">="
					+ selectionCnt);
		}
	}

	public void setSelectionBitmap(final int id, final Bitmap bitmap) {
		if (id < selectionCnt) {
			final ImageView img = (ImageView) v.findViewWithTag("action_" + id);
			img.setImageBitmap(bitmap);
		} else {
			Log.e("SmartHome", "ActionBar: setSelection() fail - " + id + ">="
					+ selectionCnt);
		}
	}

	/** The word that the selection's button writes over its image. */
	public void setSelectionWord(final int id, final int resId) {
		// Sets the content description from a string resource, with no check against the visible
		// count.
		v.findViewWithTag("action_" + id).setContentDescription(getContext().getText(resId));
	}

	public void setSelectionAlpha(final int id, final float value) {
		if (id < selectionCnt) {
			final ImageView img = (ImageView) v.findViewWithTag("action_" + id);
			img.setAlpha(value);
		} else {
			Log.e("SmartHome", "ActionBar: setSelection() fail - " + id + ">="
					+ selectionCnt);
		}
	}

	public void setSelectionClickable(final int id, final boolean clickable) {
		if (id < selectionCnt) {
			final ImageView img = (ImageView) v.findViewWithTag("action_" + id);
			img.setClickable(clickable);
		} else {
			Log.e("SmartHome", "ActionBar: setSelection() fail - " + id + ">="
					+ selectionCnt);
		}
	}

	public void setNumberOfSelection(final int cnt) {
		// Counts above selectionMax are logged and ignored, leaving the old count; zero or less
		// hides every slot.
		if (cnt <= selectionMax) {
			selectionCnt = cnt;
			for (int i = 0; i < selectionMax; i++) {
				final ImageView img = (ImageView) v.findViewWithTag("action_"
						+ i);
				if (i < selectionCnt)
					img.setVisibility(View.VISIBLE);
				else
					img.setVisibility(View.GONE);
			}
		} else {
			Log.e("SmartHome", "ActionBar: setNumberOfSelection() fail - "
					+ cnt + ">" + selectionMax);
		}
	}

	public void setItemSelected(final int id, final int resId, final int time) {
		if (id < selectionCnt) {
			final ImageView img = (ImageView) v.findViewWithTag("action_" + id);
			img.setImageResource(resId);
			// With time 500, resId shows for half a second before the handler swaps in the
			// settings_ir1 icon. Repeated calls queue one message each.
			updateUI.sendEmptyMessageDelayed(id, time);
		} else {
			Log.e("SmartHome", "ActionBar: setSelection() fail - " + id + ">="
					+ selectionCnt);
		}
	}

	public void setItemSelectedBitmap(final int id, final Bitmap bitmap, final int time) {
		if (id < selectionCnt) {
			final ImageView img = (ImageView) v.findViewWithTag("action_" + id);
			img.setImageBitmap(bitmap);
			updateUI.sendEmptyMessageDelayed(id, time);
		} else {
			Log.e("SmartHome", "ActionBar: setSelection() fail - " + id + ">="
					+ selectionCnt);
		}
	}
}
