// Stand-in for org.videolan.vlc.Util of the old VLC for Android player library: the one helper the app calls.
package org.videolan.vlc;

import android.os.Build;

public class Util {
	public static boolean isICSOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
