package com.talvotra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A key or indicator of the air-con remote. Its glyphs are meant for the remote's icon font, which the app
 * does not ship; it draws with the default typeface.
 */
public class NewRCFontTextView extends TextView {

	public NewRCFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
