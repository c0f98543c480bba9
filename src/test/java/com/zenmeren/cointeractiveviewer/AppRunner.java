/*
 * Drives the app under Robolectric. It sets up the start activity, then loops until the time
 * limit, idling the main looper and asking the current activity's shadow for a started intent. An
 * intent aimed at this package replaces the current controller after the old one is paused and
 * stopped, so the loop always watches the front screen. After the loop, the decor view is drawn
 * into a bitmap and written as a PNG.
 */
package com.zenmeren.cointeractiveviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host for a run by hand (README): starts the launcher activity of the real Application, says
 * when it shows, turns the main looper for -Drun.seconds, follows the screens the app starts (pausing the
 * one they cover), and saves a picture of the last one to target/screen.png. Not part of the test suite
 * (its name has no "Test").
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner extends TestSupport {

	@Test
	public void run() throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(app.getStartActivityClass()).setup();
		Activity activity = controller.get();
		System.out.println("Showing " + activity.getClass().getName());
		// run.seconds defaults to 20, so the loop ends 20000 ms after this point.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 20);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity consumes the intent, so each start is handled once; intents
			// for other packages are dropped.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				System.out.println("Started " + next.getComponent().getClassName());
				// Paused and stopped but not destroyed, like a screen covered by the next one on a
				// device.
				controller.pause().stop();
				controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
				activity = controller.get();
			}
			// The sleep lets background threads such as downloads progress in real time between
			// looper idles.
			Thread.sleep(50);
		}
		View root = activity.getWindow().getDecorView();
		// Sized by the decor view's last layout.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality value has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
