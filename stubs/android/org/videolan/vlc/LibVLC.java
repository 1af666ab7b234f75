// Stand-in for org.videolan.vlc.LibVLC of the old VLC for Android player library (Java glue over the native
// libvlcjni), which no registry serves. It decodes and draws nothing: it keeps the media it was asked to play,
// whether it is playing and the surface it draws into, and once it plays into a surface it reports the video size
// to the surface's owner through setSurfaceSize(int, int, int, int), as the native video output does.
package org.videolan.vlc;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

public class LibVLC {
	/** The size of the video the stand-in reports, as a 4:3 D1 camera stream has. */
	public static final int VIDEO_WIDTH = 704;
	public static final int VIDEO_HEIGHT = 576;
	public static final int SAR_NUM = 12;
	public static final int SAR_DEN = 11;

	private static LibVLC instance;

	private String media;
	private boolean playing;
	private Surface surface;
	private Object videoPlayer;

	public static synchronized LibVLC getInstance() throws LibVlcException {
		if (instance == null)
			instance = new LibVLC();
		return instance;
	}

	public static LibVLC getInstance(Context context) throws LibVlcException {
		return getInstance();
	}

	public synchronized void readMedia(String mrl, boolean novideo) {
		Log.v("LibVLC", "readMedia " + mrl);
		media = mrl;
		playing = true;
		reportVideoSize();
	}

	public synchronized void stop() {
		playing = false;
	}

	public synchronized void attachSurface(Surface surface, Object player, int width, int height) {
		this.surface = surface;
		videoPlayer = player;
		reportVideoSize();
	}

	public synchronized void detachSurface() {
		surface = null;
		videoPlayer = null;
	}

	public synchronized String getMedia() {
		return media;
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	public synchronized boolean hasSurface() {
		return videoPlayer != null;
	}

	private void reportVideoSize() {
		if (!playing || videoPlayer == null)
			return;
		try {
			videoPlayer.getClass().getMethod("setSurfaceSize", int.class, int.class, int.class, int.class)
					.invoke(videoPlayer, VIDEO_WIDTH, VIDEO_HEIGHT, SAR_NUM, SAR_DEN);
		} catch (ReflectiveOperationException e) {
			Log.e("LibVLC", "no setSurfaceSize on " + videoPlayer, e);
		}
	}
}
