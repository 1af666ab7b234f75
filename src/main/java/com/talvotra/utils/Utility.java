/*
 * Static helpers used across the app: a heap readout, an HTTP download to a file, a file copy that
 * reports through a Toast, and tool-icon lookup. The icon helpers work as a chain.
 * getToolIconNameMap reads the stored main menu JSON and maps each icon key to a name. That name
 * is either a downloaded file name in the app's files directory or a bundled drawable id written
 * as decimal text. getToolIconDrawable and getToolIconBitmap then try the name as a file first and
 * fall back to it as a resource id. Several helpers reach resources and storage through
 * BaseActivity.getAppContext() rather than a passed Context.
 */
package com.talvotra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.talvotra.controller.BaseActivity;
import com.talvotra.controller.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
	private static Utility utilityinstance;

	public float allocateMemory;
	

	public Utility(Context context) {

	}

	public static Utility getInstance() {
		return utilityinstance;
	}

	/**
	 * Looks up a string resource id by its name in this app's package; Resources.getIdentifier
	 * returns 0 when no such name exists.
	 */
	public static int getStringIdentifier(final Context context,
			final String name) {
		return context.getResources().getIdentifier(name, "string",
				context.getPackageName());	
	}

	/**
	 * Returns the Java heap in use, runtime total minus free memory in MiB, with exactly two
	 * fraction digits. For example, 24 MiB total with 6.5 MiB free gives "17.50". Grouping and the
	 * decimal sign follow the default locale.
	 */
	public static String logHeap() {
		final Double allocated = Double.valueOf(Double
				.valueOf(Debug.getNativeHeapAllocatedSize())
				/ Double.valueOf((1048576.0)));
		final Double available = Double.valueOf(Double
				.valueOf(Debug.getNativeHeapSize())
				/ 1048576.0);
		final Double free = Double.valueOf(Double
				.valueOf(Debug.getNativeHeapFreeSize())
				/ 1048576.0);

		final DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		final Double totalMemory = Double.valueOf(Runtime.getRuntime()
				.totalMemory() / (1048576.0));
		final Double freeSize = Double.valueOf(Runtime.getRuntime()
				.freeMemory() / (1048576.0));
		final Double totalFreeMemory = totalMemory - freeSize;
		return df.format(totalFreeMemory);
	}

	/**
	 * Streams the body at fileURL into the given File, which is the target file itself, using the
	 * NetworkUtility timeouts. Returns true only after the whole body is copied. Any failure is
	 * printed and yields false, including an HTTP error status that makes getInputStream throw.
	 */
	public static boolean downloadFile(final String fileURL, final File directory) {
		FileOutputStream f = null;
		HttpURLConnection c = null;
		InputStream in = null;
		try {
			System.out.println("download file page");
			f = new FileOutputStream(directory);
			final URL u = new URL(fileURL);
			c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(NetworkUtility.CONNECTION_TIMEOUT);
			c.setReadTimeout(NetworkUtility.READ_TIMEOUT);
			in = c.getInputStream();
			final byte[] buffer = new byte[1024];
			int len1 = 0;
			// read returns -1 at the end of the stream, which ends the copy.
			while ( (len1 = in.read(buffer)) > 0) {
				f.write(buffer, 0, len1);
			}
			f.close();
			return true;
		} catch (final Exception e) {
			System.out.println("pop exception");
			e.printStackTrace();
		} finally {
			// Closing again after the close inside the try is harmless; this block also releases
			// the stream and connection on the failure path.
			try {
				if (f != null) f.close();
				if (in != null) in.close();
			} catch (final IOException e) {
			}
			if (c != null) c.disconnect();
		}
		return false;
	}

	/**
	 * Copies the whole file at currentDataPath over backupDataPath in one channel transfer, then
	 * shows the backup path in a Toast. A failure is shown as a Toast with the exception text
	 * instead of being thrown, so callers need a thread with a Looper.
	 */
	public static void transfer(final String currentDataPath, final String backupDataPath) {
		FileChannel src = null;
		FileChannel dst = null;
		try {
			final File currentData = new File(currentDataPath);
			final File backupData = new File(backupDataPath);
			src = new FileInputStream(currentData).getChannel();
			dst = new FileOutputStream(backupData).getChannel();
			// transferFrom writes from position 0 of the destination and copies up to src.size()
			// bytes.
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();
			Toast.makeText(BaseActivity.getAppContext(),
					backupData.toString(), Toast.LENGTH_LONG).show();
		} catch (final Exception e) {
			Toast.makeText(BaseActivity.getAppContext(),
					e.toString(), Toast.LENGTH_LONG).show();
		} finally {
			try {
				if (src != null) src.close();
				if (dst != null) dst.close();
			} catch (final IOException e) {
			}
		}
	}

	/**
	 * Builds a fresh map from each of the sixteen icon keys to the name the icon loaders use. If
	 * the menu's image object gives a URL for a key, the name is the text after its last slash,
	 * e.g. "a/b/home.png" becomes "home.png". That name is kept only if the matching file in the
	 * files directory is non-empty. Otherwise the key maps to its local drawable id as decimal
	 * text.
	 */
	public static HashMap<String, String> getToolIconNameMap() {
		final HashMap<String, String> iconNameMap = new HashMap<String, String>();
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(BaseActivity.getAppContext());
		final String[] iconArray = {"home", "back", "curtain_stop",
				"curtain_close", "seek_bright", "toggle_btn_off",
				"curtain_open", "settings_ir2", "settings_ir1",
				"toggle_btn_on", "bg", "seek_thumb", "noticeboard",
				"seek_dark", "noticeboardtitle", "noticeboardlist"};

		// Parallel to iconArray: each entry is the fallback for the key at the same index, so both
		// arrays must change together and in the same order.
		final int[] iconArrayLocalid = {
		R.drawable.action_home, R.drawable.action_back,
		R.drawable.curtain_stop, R.drawable.curtain_close,
		R.drawable.seek_bright, R.drawable.toggle_btn_off,
		R.drawable.curtain_open, R.drawable.settings_ir2,
		R.drawable.settings_ir1, R.drawable.toggle_btn_on,
		R.drawable.general_bg, R.drawable.seek_thumb,
		R.drawable.content_notice, R.drawable.seek_dark,
		R.drawable.title_notice, R.drawable.noticelist_bg};
		final String mainmenuJson = prefs.getString("main_menu", "");

		String imagepath;
		try {
			final JSONObject toolIcon = new JSONObject(mainmenuJson)
					.getJSONObject("image");
			for (int index = 0; index < iconArray.length; index++) {
				try {
					final String imgurl = toolIcon.getString(iconArray[index]);
					imagepath = imgurl.substring(imgurl.lastIndexOf("/") + 1,
							imgurl.length());
					// File.length() is 0 both for a missing file and for an empty one, so either
					// case falls back to the bundled drawable.
					if (new File(BaseActivity.getAppContext().getFilesDir(), imagepath).length() == 0)
						imagepath = Integer.toString(iconArrayLocalid[index]);
				} catch (final JSONException e) {
					// A key absent from the image object falls back on its own without affecting
					// the other keys.
					imagepath = Integer.toString(iconArrayLocalid[index]);
				}

				iconNameMap.put(iconArray[index], imagepath);
			}
		} catch (final JSONException e) {
			// When the stored menu can't be parsed or has no image object, every key gets its
			// bundled drawable.
			for (int i = 0; i < iconArray.length; i++) {
				imagepath = Integer.toString(iconArrayLocalid[i]);
				iconNameMap.put(iconArray[i], imagepath);
			}
		}
		return iconNameMap;
	}

	/**
	 * Rebuilds the whole map on each call, then decodes the mapped name as a file under the files
	 * directory. decodeFile gives null when nothing decodes there, which is the usual outcome for
	 * a name holding a resource id. That name is then parsed back to an int and loaded from
	 * resources.
	 */
	public static Drawable getToolIconDrawable(final String item) {
		HashMap<String, String> iconNameMap = new HashMap<String, String>();
		iconNameMap = Utility.getToolIconNameMap();
		final String bgname = iconNameMap.get(item);

		final String pathName = BaseActivity.getAppContext().getFilesDir().toString()
				+ "/" + bgname;
		final Resources res = BaseActivity.getAppContext().getResources();
		final Bitmap bitmap = BitmapFactory.decodeFile(pathName);
		final Drawable bd;
		if (bitmap == null) {
			bd = res.getDrawable(Integer.parseInt(bgname));
		} else {
			bd = new BitmapDrawable( res, bitmap );
		}

		return bd;
	}

	/**
	 * Same lookup as getToolIconDrawable, but falls back with decodeResource and returns a Bitmap.
	 */
	public static Bitmap getToolIconBitmap(final String item) {
		HashMap<String, String> iconNameMap = new HashMap<String, String>();
		iconNameMap = Utility.getToolIconNameMap();
		final String bgname = iconNameMap.get(item);

		final String pathName = BaseActivity.getAppContext().getFilesDir().toString()
				+ "/" + bgname;
		final Resources res = BaseActivity.getAppContext().getResources();
		Bitmap bitmap = BitmapFactory.decodeFile(pathName);
		if (bitmap == null) {
			bitmap = BitmapFactory
					.decodeResource(res, Integer.parseInt(bgname));
		}

		return bitmap;
	}

	/**
	 * Decodes the file at path, scaling it from the baseline density to the screen density;
	 * returns null if the file can't be opened or decoded.
	 */
	public static Bitmap getBitmap(final String path) {
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		final TypedValue value = new TypedValue();
		// A new TypedValue has density 0, which equals TypedValue.DENSITY_DEFAULT, so inDensity
		// becomes DisplayMetrics.DENSITY_DEFAULT (160).
		if (opts.inDensity == 0 && value != null) {
			final int density = value.density;
			if (density == TypedValue.DENSITY_DEFAULT) {
				opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			} else if (density != TypedValue.DENSITY_NONE) {
				opts.inDensity = density;
			}
		}

		// The decoder scales by target over source density, e.g. a 100x100 file on a 320 dpi
		// screen decodes to 200x200.
		if (opts.inTargetDensity == 0) {
			opts.inTargetDensity = BaseActivity.getAppContext().getResources()
					.getDisplayMetrics().densityDpi;
		}

		Bitmap bm = null;
		InputStream stream = null;

		try {
			stream = new FileInputStream(path);
			bm = BitmapFactory.decodeStream(stream, null, opts);
		} catch (final Exception e) {
			return bm;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (final IOException e) {
				}
			}
		}

		return bm;
	}
}
