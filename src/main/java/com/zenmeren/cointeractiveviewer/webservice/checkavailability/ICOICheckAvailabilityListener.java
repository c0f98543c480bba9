/*
 * Callbacks for the application availability check, one per outcome: fully blocked, blocked for
 * updates only, or available with a publication limit.
 */
package com.zenmeren.cointeractiveviewer.webservice.checkavailability;

/**
 * Outcome of the CDS availability check of an application; called off the main thread.
 */
public interface ICOICheckAvailabilityListener {

	void applicationCompletelyBlocked(String errorMessage);

	void applicationUpdatesBlocked(String errorMessage);

	/**
	 * An Integer rather than an int, so the limit can be passed as null.
	 */
	void applicationAvailableWithLimitPublications(Integer limitPublications);
}
