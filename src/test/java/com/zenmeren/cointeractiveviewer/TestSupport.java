/*
 * Gives each subclass test a fresh application with its network permissions granted and a cleared
 * FileProvider cache. It also stops the sync server after every test. setUpApplication must run
 * before anything touches app. idleUntil lets tests wait on work done off the main thread, and
 * write lays down fixture files.
 */
package com.zenmeren.cointeractiveviewer;

import android.Manifest;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the demo Application as the manifest starts it, with the network permissions
 * a device grants before the app starts, and its sync server stopped afterwards so that the next test
 * can bind the port.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class TestSupport {

	/**
	 * Assigned in setUpApplication, so it is null in subclass field initializers and usable only
	 * from test methods onward.
	 */
	protected COInteractiveViewerApplication app;

	@Before
	public void setUpApplication() {
		// Granted on the instrumentation, as installing does, since getting a context would create the app
		ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "grantPermissions",
				ClassParameter.from(String[].class, new String[] { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE }));
		app = (COInteractiveViewerApplication) RuntimeEnvironment.getApplication();
		// FileProvider keeps the first test's folders in a static cache; every test has new ones
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	@After
	public void stopSyncServer() {
		// The null check covers an app without a sync server; stopping it frees the port, which
		// LibrariesScreenTest.ensureServer binds again in a later test.
		if (app.getSyncServer() != null) {
			app.getSyncServer().stop();
		}
	}

	/** Runs the main looper, in real time, until the condition holds (at most 10 s). */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The limit is 10000 ms from now, tested only after a failed check, so a condition that
		// already holds returns at once even when the wait started late.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs whatever background work has posted to the main thread, so the
			// condition sees its effects; the 20 ms sleep below gives those threads time between
			// tries.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("Timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static File write(File file, String content) throws IOException {
		// Missing parent folders are created, and the same file is returned so a call can be
		// nested, as startLocal does.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return file;
	}
}
