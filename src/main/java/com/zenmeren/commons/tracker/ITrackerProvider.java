/*
 * Analytics back end contract: a named tracker that records each screen shown, by code and title.
 */
package com.zenmeren.commons.tracker;

/**
 * An analytics provider that screens are handed to.
 */
public interface ITrackerProvider {

	String getTrackerName();

	void setTrackerName(String trackerName);

	void trackScreen(String code, String pageTitle);
}
