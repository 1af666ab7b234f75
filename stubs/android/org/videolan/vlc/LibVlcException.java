// Stand-in for org.videolan.vlc.LibVlcException of the old VLC for Android player library (libvlcjni).
package org.videolan.vlc;

public class LibVlcException extends Exception {
	private static final long serialVersionUID = 1L;
}
