package com.zenmeren.cointeractiveviewer.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.RecordingTracker;
import com.google.android.gms.analytics.Tracker;
import com.zenmeren.analytics.AnalyticsManager;
import com.zenmeren.cointeractiveviewer.TestSupport;
import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class AnalyticsTest extends TestSupport {

	@Test
	public void screensAndEventsReachGoogleAnalyticsWithTheCommonHitInfo() throws Exception {
		COITrackerManager manager = app.getCoiTracker().getTrackerManager();
		AnalyticsManager analytics = (AnalyticsManager) field(manager, "trackerProvider").get(manager);
		Field trackerField = field(analytics, "tracker");
		RecordingTracker tracker = new RecordingTracker((Tracker) trackerField.get(analytics));
		trackerField.set(analytics, tracker);
		assertEquals("UA-00000000-1", tracker.get("&tid"));
		assertEquals(Logger.LogLevel.VERBOSE, GoogleAnalytics.getInstance(app).getLogger().getLogLevel());

		analytics.setDimension(1, "es");
		analytics.setMetric(2, "5");
		try {
			analytics.setMetric(3, "five");
			fail();
		} catch (NumberFormatException expected) {
		}
		Robolectric.setupActivity(LibrariesMenuActivity.class);
		analytics.trackEvent("catalog", "open", "c1", null);

		Map<String, String> screen = tracker.hits.get(0);
		Map<String, String> event = tracker.hits.get(1);
		assertEquals("LIST_APPLICATIONS", screen.get("&cd"));
		assertNull(event.get("&cd"));
		assertNull(tracker.get("&cd"));
		assertEquals("open", event.get("&ea"));
		assertEquals("c1", event.get("&el"));
		for (Map<String, String> hit : tracker.hits) {
			assertEquals("es", hit.get("&cd1"));
			assertEquals("5.0", hit.get("&cm2"));
			assertFalse(hit.containsKey("&cm3"));
		}
	}

	private static Field field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
