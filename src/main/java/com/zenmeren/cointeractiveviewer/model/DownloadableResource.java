/*
 * Holds one relative path that never changes. InteractiveCatalog makes one per page item from the
 * item's src.
 */
package com.zenmeren.cointeractiveviewer.model;

/**
 * A file a catalog page needs, relative to the catalog's folder.
 */
public class DownloadableResource {

	private String relativePath;

	public DownloadableResource(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getRelativePath() {
		return relativePath;
	}
}
