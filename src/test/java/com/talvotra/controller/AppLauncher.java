/*
 * Runs as a JUnit test but asserts nothing. It builds each activity the previous one started, so
 * the printed chain and the final screen show where the app lands. Sign-in is tried once, and only
 * when the chain stops on the login page. Afterwards the layout is forced to 1280 by 800 so the
 * texts can be listed and the view drawn into a bitmap.
 */
package com.talvotra.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import cloud.CloudServer;

/**
 * Starts the program as the host does: the cloud stand-in, then the launcher activity, following each
 * activity it starts. With -Demail and -Dpassword (and -Dserver, the stand-in's address by default) it
 * signs in through the login page. Prints the screen it reaches and saves it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends CloudTestBase {

	@Test
	public void launch() throws Exception {
		String email = System.getProperty("email");
		String address = System.getProperty("server", server.address());
		System.out.println("Cloud stand-in at " + server.address() + " (files at " + server.fileBase() + ")");
		Activity screen = Robolectric.buildActivity(Loading.class).setup().get();
		// Capped at ten screens, so a loop of activities starting each other still ends.
		for (int step = 0; step < 10; step++) {
			Intent next = nextStartedActivity();
			if (next == null && email != null && screen instanceof WelcomePageLogin) {
				fillLogin((WelcomePageLogin) screen, address, "Home", email, System.getProperty("password", ""));
				((WelcomePageLogin) screen).onLoginClick(null);
				// Cleared so a failed sign-in is not retried; the chain then stops on the login
				// page.
				email = null;
				long end = System.currentTimeMillis() + 30000;
				// Idling the main looper lets work posted by the sign-in run while this polls
				// every 50 ms for up to 30 s.
				while ((next = nextStartedActivity()) == null && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(50);
				}
			}
			if (next == null)
				break;
			// Implicit intents, such as the main page's action, are resolved to the activity that
			// handles them; without a match the component name is used.
			ResolveInfo target = screen.getPackageManager().resolveActivity(next, 0);
			String name = target == null ? String.valueOf(next.getComponent()) : target.activityInfo.name;
			System.out.println("-> " + name);
			screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
		}
		shadowOf(Looper.getMainLooper()).idle();
		print(screen);
	}

	private static void print(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		// Measured and laid out at exactly 1280 by 800, the size of the saved bitmap, so views
		// have sizes before they are listed and drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1280, 800);
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in brackets, or [null] when it has none.
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
