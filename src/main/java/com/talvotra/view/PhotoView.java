/*
 * An ImageView that shows a photo scaled to cover the whole view and can then pan it toward its
 * far edge. setImageFile decodes the file downsampled to the view's size and turned upright by its
 * EXIF orientation. setImage computes the cover scale and the leftover offsets xDiff and yDiff.
 * moveToEnd starts the moveImg handler, which translates the shared matrix m in equal steps. The
 * view must already be laid out, because every size comes from getWidth and getHeight.
 */
package com.talvotra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoView extends ImageView {

	public PhotoView(Context context) {
		super(context);
		this.setScaleType(ImageView.ScaleType.MATRIX);
		m = new Matrix();
	}

	public void setImageFile(File file) {
		setImage(getBitmap(file.getAbsolutePath()));
	}
	
	/**
	 * Takes the larger ratio so both sides fill the view. For example, a 1000x750 bitmap in a
	 * 500x500 view scales by 0.667 to about 667x500, leaving xDiff near -167 and yDiff 0. A null
	 * bitmap clears the image and keeps the old offsets.
	 */
	public void setImage(Bitmap bm) {
		setImageBitmap(bm);
		if (bm == null)
			return;
		float xScale = (float) this.getWidth() / bm.getWidth();
		float yScale = (float) this.getHeight() / bm.getHeight();
		float scale = Math.max(xScale, yScale);
		m.setScale(scale, scale);
		this.setImageMatrix(m);
		xDiff = (this.getWidth() - (bm.getWidth() * scale));
		yDiff = (this.getHeight() - (bm.getHeight() * scale));
	}

	/**
	 * Spends 80% of t milliseconds on the pan at 18 frames a second. For t = 5000 this gives time
	 * 4000, frame 72 and a step every 55 ms by integer division. The steps add up to xDiff and
	 * yDiff. At least one frame runs, so a tiny t moves the image in one step at once.
	 */
	public void moveToEnd(int t) {
		time = (int) (t * 0.8);
		frame = Math.max(1, (time * fps) / 1000);
		moveImg.sendEmptyMessage(frame);
	}

	Matrix m;
	float xDiff;
	float yDiff;
	int fps = 18;	// frames per second
	int time;		// millisecond
	int frame;

	Handler moveImg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what counts the steps left. Each step reads frame and time afresh, so a second
			// moveToEnd during a run also changes the running chain's step size.
			m.postTranslate(xDiff / frame, yDiff / frame);
			PhotoView.this.setImageMatrix(m);
			if (msg.what > 1)
				moveImg.sendEmptyMessageDelayed(msg.what - 1, time / frame);
		}
	};

	/**
	 * Reads only the bounds first, then doubles inSampleSize while both scaled sides exceed the
	 * view. A 4000x3000 photo in a 1000x800 view stops at 4, since 1000 is not above 1000, and
	 * decodes to 1000x750. An IOException is logged and leaves null.
	 */
	private Bitmap getBitmap(String path) {
		Bitmap bm = null;
		try {
			InputStream in = new FileInputStream(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			options.inSampleSize = 1;
			while ((options.outWidth / options.inSampleSize) > this.getWidth() &&
					(options.outHeight / options.inSampleSize) > this.getHeight()) {
				Log.v("SmartHome", "scale = " + options.inSampleSize
						+ ", orig-width: " + (options.outWidth / options.inSampleSize)
						+ ", orig-height: " + (options.outHeight / options.inSampleSize));
				options.inSampleSize *= 2;
			}
			Log.v("SmartHome", "scale = " + options.inSampleSize
					+ ", orig-width: " + (options.outWidth / options.inSampleSize)
					+ ", orig-height: " + (options.outHeight / options.inSampleSize));

			// The bounds pass consumed the first stream, so the file is opened again for the real
			// decode.
			options.inJustDecodeBounds = false;
			in = new FileInputStream(path);
			bm = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (IOException e) {
			Log.e("SmartHome", e.toString());
		}

		try {
			String exifOrientation = new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
			if (exifOrientation != null && bm != null) {
				// This local matrix shadows the view's pan matrix. Other orientation values leave
				// it identity, so the bitmap is only copied. Rotating by 90 or 270 swaps width and
				// height.
				Matrix m = new Matrix();
				if (exifOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
					m.setRotate(90);
				} else if (exifOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
					m.setRotate(180);
				} else if (exifOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
					m.setRotate(270);
				}
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			}
		} catch(IOException e) {
			Log.e("SmartHome", e.toString());
		}

		return bm;
	}
}
