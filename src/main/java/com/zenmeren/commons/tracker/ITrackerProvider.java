package com.zenmeren.commons.tracker;

/**
 * An analytics provider that screens and events are handed to.
 */
public interface ITrackerProvider {

	String getTrackerName();

	void setTrackerName(String trackerName);

	void trackScreen(String code, String pageTitle);

	void trackEvent(String categoryCode, String eventCode, String id, Long value);
}
