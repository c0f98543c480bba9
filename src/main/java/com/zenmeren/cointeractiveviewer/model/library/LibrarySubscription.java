/*
 * Read-only view over one subscription element's attribute map; each getter returns the raw
 * string, or null when absent, with the price left unparsed.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import java.util.Map;

public class LibrarySubscription {

	/**
	 * Held as given and read on every call.
	 */
	private final Map<String, String> attributes;

	public LibrarySubscription(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public String getSubscriptionId() {
		return attributes.get("id");
	}

	public String getName() {
		return attributes.get("name");
	}

	public String getPriceString() {
		return attributes.get("price");
	}

	public String getSubscriptionDescription() {
		return attributes.get("description");
	}

	public String getUsageTermsUrl() {
		return attributes.get("usageTermsUrl");
	}

	public String getPrivacyPolicyUrl() {
		return attributes.get("privacyPolicyUrl");
	}
}
