/*
 * Checks that screens and events tracked through the app's analytics manager reach Google
 * Analytics's own store, carrying the shared dimension and metric. The AnalyticsManager is pulled
 * out of COITrackerManager's private trackerProvider field by reflection, and a dimension and a
 * metric are set on it. Opening the libraries menu then records a screen view, and trackEvent
 * records an event. The test polls the local hit database until both hits are there and parses
 * each stored hit string as a query to compare parameters. It also scans the GAv4 log to rule out
 * a disabled tracker.
 */
package com.zenmeren.cointeractiveviewer.analytics;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zenmeren.analytics.AnalyticsManager;
import com.zenmeren.cointeractiveviewer.TestSupport;
import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Google Analytics is set up once per process, with the first application it is given: a sandbox of its
 * own (graphics mode is part of Robolectric's sandbox key) gives it this test's application, as on a device.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsTest extends TestSupport {

	@Test
	public void screensAndEventsReachGoogleAnalyticsWithTheCommonHitInfo() throws Exception {
		COITrackerManager manager = app.getCoiTracker().getTrackerManager();
		Field field = manager.getClass().getDeclaredField("trackerProvider");
		field.setAccessible(true);
		AnalyticsManager analytics = (AnalyticsManager) field.get(manager);

		// Set before any hit is recorded, so both the screen view and the event carry cd1 and cm2.
		analytics.setDimension(1, "es");
		analytics.setMetric(2, "5");
		Robolectric.setupActivity(LibrariesMenuActivity.class);
		analytics.trackEvent("catalog", "open", "c1", null);

		final File store = app.getDatabasePath("google_analytics_v4.db");
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return store.exists() && hits(store).size() == 2;
			}
		});
		List<String> hits = hits(store);
		// Stored hits are bare query strings; prefixing "?" lets Uri parse their parameters.
		Uri screen = Uri.parse("?" + hits.get(0));
		Uri event = Uri.parse("?" + hits.get(1));
		assertEquals("UA-00000000-1", screen.getQueryParameter("tid"));
		assertEquals("screenview", screen.getQueryParameter("t"));
		assertEquals("LIST_APPLICATIONS", screen.getQueryParameter("cd"));
		assertEquals("event", event.getQueryParameter("t"));
		// The event's cd is empty, so the screen name the activity set does not carry over to
		// events.
		assertEquals("", event.getQueryParameter("cd"));
		assertEquals("open", event.getQueryParameter("ea"));
		assertEquals("c1", event.getQueryParameter("el"));
		for (Uri hit : new Uri[] { screen, event }) {
			assertEquals("es", hit.getQueryParameter("cd1"));
			// The metric was set as the string 5 and comes back formatted as the float 5.0.
			assertEquals("5.0", hit.getQueryParameter("cm2"));
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
			assertFalse(item.msg, item.msg.contains("Google Analytics disabled"));
		}
	}

	/** The hits Google Analytics keeps in its own store until it dispatches them. */
	private static List<String> hits(File store) {
		List<String> hits = new ArrayList<String>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Ordered by hit_id, so the screen view recorded first comes before the event.
		Cursor cursor = db.rawQuery("SELECT hit_string FROM hits2 ORDER BY hit_id", null);
		while (cursor.moveToNext()) {
			hits.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return hits;
	}
}
