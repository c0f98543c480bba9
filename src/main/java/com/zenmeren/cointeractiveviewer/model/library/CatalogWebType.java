/*
 * Web catalog kinds; a catalog with no webType attribute counts as URL.
 */
package com.zenmeren.cointeractiveviewer.model.library;

public enum CatalogWebType {
	HTML, GOOGLE_MAPS, TWITTER, FACEBOOK, WEBZIP, URL
}
