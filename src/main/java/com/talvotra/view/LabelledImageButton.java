package com.talvotra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * A button that shows by its image: it writes its content description over the image, so that it still says
 * what it does where the image is a plain shape. The word shrinks to fit the button.
 */
public class LabelledImageButton extends ImageButton {
	private static final float TEXT_SIZE_SP = 12;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabelledImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setShadowLayer(3, 0, 0, Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without a content description, only the image is drawn.
		if (getContentDescription() == null)
			return;
		String word = getContentDescription().toString();
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		paint.setTextSize(size);
		// Leaves 2 pixels of margin on each side.
		float room = getWidth() - 4;
		float width = paint.measureText(word);
		// Text width scales with text size, so this fits the word exactly. For example, 120 px of
		// text in 96 px of room is drawn at 80% size.
		if (width > room)
			paint.setTextSize(size * room / width);
		// Because ascent is negative, this puts the middle of the glyphs at half the height.
		canvas.drawText(word, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
