/*
 * Reads the tracking id from the app's manifest meta-data, builds an AnalyticsManager with it, and
 * wraps that manager in a COITrackerManager.
 */
package com.zenmeren.cointeractiveviewer.analytics;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenmeren.analytics.AnalyticsManager;

import java.io.IOException;

/**
 * The app's analytics: Google Analytics with the tracking id of the manifest meta-data
 * ANALYTICS_TRACKING_ID.
 */
public class COITracker {

	private COITrackerManager trackerManager;

	public COITracker(Context context) throws IOException {
		String trackingId;
		try {
			trackingId = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("ANALYTICS_TRACKING_ID");
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup surfaces as the constructor's IOException.
			throw new IOException(e);
		}

		AnalyticsManager analyticsManager = new AnalyticsManager(context, trackingId);

		this.trackerManager = new COITrackerManager(analyticsManager);
	}

	public COITrackerManager getTrackerManager() {
		return trackerManager;
	}
}
