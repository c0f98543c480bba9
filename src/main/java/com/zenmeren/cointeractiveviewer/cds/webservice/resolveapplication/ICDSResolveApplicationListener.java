/*
 * Listener for the three outcomes of resolving a share token: an error, a cancelled login, or the
 * resolved application.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice.resolveapplication;

/**
 * Outcome of resolving a share token; called off the main thread.
 */
public interface ICDSResolveApplicationListener {

	void applicationResolvedWithError(String errorMessage);

	/**
	 * Reports a login that was cancelled, separately from the error case.
	 */
	void applicationResolvedCancelledLogin();

	/** cdsConfigUrl is null for a plain remote library. */
	void applicationResolved(String applicationId, String applicationManagerUrl, String cdsConfigUrl);
}
