/*
 * Checks the camera screens through the LibVLC player singleton: each must start the right stream,
 * size its surface and stop playback when paused. One test covers the single home camera screen.
 * The other two cover the camera list screen, including a list that arrives while that screen is
 * in the background.
 */
package com.talvotra.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.videolan.vlc.LibVLC;

public class CameraTest extends CloudTestBase {

	@Test
	public void homeCameraPlaysItsUrlSizedFourByThreeAndStopsOnLeaving() throws Exception {
		signIn();
		ActivityController<CCTVModeForGainCity> screen = Robolectric.buildActivity(CCTVModeForGainCity.class).setup();
		LibVLC player = LibVLC.getInstance();
		// The stream starts asynchronously after setup, so the test waits until the player has
		// both the URL and the playing state.
		waitFor("the home camera", () -> "rtsp://127.0.0.1:8554/home".equals(player.getMedia()) && player.isPlaying());

		SurfaceView surface = (SurfaceView) screen.get().findViewById(R.id.cctv_main_surface);
		// Reporting a 480x360 surface makes the screen size its view. The view must then fill the
		// window in one dimension, fit inside it in both, and keep height at three quarters of
		// width within one pixel; for example, a view 640 wide must be 480 high.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 360);
		waitFor("the surface sized", () -> player.hasSurface());
		View decor = screen.get().getWindow().getDecorView();
		ViewGroup.LayoutParams size = surface.getLayoutParams();
		assertTrue(size.width + "x" + size.height, size.width == decor.getWidth() || size.height == decor.getHeight());
		assertTrue(size.width <= decor.getWidth() && size.height <= decor.getHeight());
		assertEquals(size.width * 3 / 4.0, size.height, 1);

		// Pausing alone must stop playback; the activity is not destroyed.
		screen.pause();
		assertFalse(player.isPlaying());
	}

	@Test
	public void cameraListPlaysTheFirstCameraAndStopsOnLeaving() throws Exception {
		signIn();
		ActivityController<CCTVMode> screen = Robolectric.buildActivity(CCTVMode.class).setup();
		LibVLC player = LibVLC.getInstance();
		String first = server.home().cameras().get(0);
		waitFor("the first camera", () -> first.equals(player.getMedia()) && player.isPlaying());
		// The list comes from the getsurveillance request, and the first entry of the server's
		// list is the one that plays.
		assertTrue(server.requests().contains("CarrotCCTVServlet?action=getsurveillance"));

		screen.pause();
		assertFalse(player.isPlaying());
	}

	@Test
	public void cameraListLeftBeforeTheListComesPlaysOnlyWhenBack() throws Exception {
		signIn();
		// Paused right after resuming, before the list request can return.
		ActivityController<CCTVMode> screen = Robolectric.buildActivity(CCTVMode.class).create().start().resume().pause();
		LibVLC player = LibVLC.getInstance();
		// The list comes while the screen is in the background.
		waitFor("the camera list", () -> server.requests().contains("CarrotCCTVServlet?action=getsurveillance"));
		// The real-time sleep lets the reply arrive, and idling the looper delivers whatever it
		// posted; nothing may play while the screen is paused.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.isPlaying());

		// Resuming must start the first camera from the list that arrived in the background.
		screen.resume();
		waitFor("the first camera", () -> player.isPlaying());
		screen.pause();
	}
}
