/*
 * A vertical bar of up to three text slots tagged action_0 to action_2. setNumberOfSelection shows
 * the first n slots, setSelection fills one, and the constructor starts with none visible.
 */
package com.talvotra.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvotra.controller.R;

public class AVActionBar extends LinearLayout {
	private static final String classTag = "AVActionBar";

	View v;

	int selectionCnt = 0;
	int selectionMax = 3;

	@SuppressLint("ResourceAsColor")
	public AVActionBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(context.getResources().getColor(R.color.black99));
		setPadding(5, 5, 5, 5);
		setOrientation(LinearLayout.VERTICAL);

		v = LayoutInflater.from(context)
				.inflate(R.layout.av_action_bar, this, true);
		setNumberOfSelection(selectionCnt);
		Log.d(classTag, "AVAction Bar creating");
	}

	/**
	 * Doesn't check id against the visible count, so it can fill a hidden slot. The layout must
	 * hold a TextView with the tag "action_" plus id.
	 */
	public void setSelection(final int id, final Drawable drawable, final int resId) {
		final TextView tv = (TextView) v.findViewWithTag("action_" + id);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		tv.setText(resId);
		Log.d(classTag, "setting Selection");
	}

	public void setNumberOfSelection(final int cnt) {
		// Counts above selectionMax are logged and ignored, keeping the old count; zero or less
		// hides every slot.
		if (cnt <= selectionMax) {
			selectionCnt = cnt;
			for (int i = 0; i < selectionMax; i++) {
				final TextView tv = (TextView) v.findViewWithTag("action_" + i);
				if (i < selectionCnt)
					tv.setVisibility(View.VISIBLE);
				else
					tv.setVisibility(View.GONE);
			}
		} else {
			Log.e("SmartHome", "AVActionBar: setNumberOfSelection() fail - "
					+ cnt + ">" + selectionMax);
		}
	}
}
