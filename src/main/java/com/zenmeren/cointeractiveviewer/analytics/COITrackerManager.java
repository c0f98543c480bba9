/*
 * Forwards screen tracking to one provider given at construction; COITracker passes an
 * AnalyticsManager as that provider.
 */
package com.zenmeren.cointeractiveviewer.analytics;

import com.zenmeren.commons.tracker.ITrackerProvider;

/**
 * Hands the app's screens to its tracker provider.
 */
public class COITrackerManager {

	private ITrackerProvider trackerProvider;

	public COITrackerManager(ITrackerProvider trackerProvider) {
		this.trackerProvider = trackerProvider;
	}

	/**
	 * The screen code is also its title.
	 */
	public void trackScreen(String screenCode) {
		trackerProvider.trackScreen(screenCode, screenCode);
	}
}
