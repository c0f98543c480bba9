package com.zenmeren.cointeractiveviewer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the viewer is: the libraries screen, a library or a page of a catalog.
 */
public class COInteractiveViewerStatus {

	private String screen = "LIBRARIES_MENU";
	private String libraryId;
	private String catalogId;
	private int page = -1;

	public void setOnLibrariesMenu() {
		set("LIBRARIES_MENU", null, null, -1);
	}

	public void setOnLibrary(String libraryId) {
		set("LIBRARY", libraryId, null, -1);
	}

	public void setOnCatalog(String libraryId, String catalogId, int page) {
		set("CATALOG", libraryId, catalogId, page);
	}

	private synchronized void set(String screen, String libraryId, String catalogId, int page) {
		this.screen = screen;
		this.libraryId = libraryId;
		this.catalogId = catalogId;
		this.page = page;
	}

	public synchronized String toJSON() {
		try {
			return new JSONObject().put("screen", screen).put("libraryId", libraryId)
					.put("catalogId", catalogId).put("page", page).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
