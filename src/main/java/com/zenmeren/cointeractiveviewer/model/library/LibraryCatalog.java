/*
 * Typed view of one catalog element's attribute map, tied to its Library for path resolution and
 * cache keys. Remote and cover URLs go through the library's LibraryLoadInfo.processCatalogPath,
 * while device paths start from its local base dir. isZipped decides whether the local file is the
 * download itself or the folder it unzips into. Download state is read from the file system on
 * every call, and the last download path sits in the application cache under a key built from the
 * library and catalog ids.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import android.graphics.Color;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A catalog of a library. Its file path is relative to the library file; zipped types (WEBZIP web
 * catalogs and INTERACTIVE_PACKAGE) are unzipped into a folder named like the zip without ".zip".
 */
public class LibraryCatalog {

	private final Map<String, String> attributes;
	private final Library library;
	/**
	 * Filled by whoever builds the catalog; Library.findCatalog walks these recursively.
	 */
	private final ArrayList<LibraryCatalog> children = new ArrayList<LibraryCatalog>();

	public LibraryCatalog(Map<String, String> attributes, Library library) {
		this.attributes = attributes;
		this.library = library;
	}

	public String getCatalogId() {
		return attributes.get("id");
	}

	/** Null when the type is missing or unknown to this viewer. */
	public CatalogType getCatalogType() {
		try {
			// valueOf throws for a null name and for an unknown one, and the catch turns both into
			// null.
			return CatalogType.valueOf(attributes.get("type"));
		} catch (Exception e) {
			return null;
		}
	}

	public CatalogWebType getCatalogWebType() {
		// Unlike the type, an unknown webType is not caught: valueOf throws
		// IllegalArgumentException.
		return attributes.get("webType") == null ? CatalogWebType.URL : CatalogWebType.valueOf(attributes.get("webType"));
	}

	public String getTitle() {
		return attributes.get("title");
	}

	public String getFile() {
		return attributes.get("file");
	}

	public String getUrl() {
		return attributes.get("url");
	}

	public boolean isUrlMode() {
		return is("urlMode");
	}

	public String getCoverUrl() {
		return attributes.get("cover") == null ? null : library.getLibraryLoadInfo().processCatalogPath(attributes.get("cover"));
	}

	public boolean isShowTitle() {
		return is("showTitle");
	}

	public boolean isShowNavigationBar() {
		return is("showNavigationBar");
	}

	public boolean isShowAndroidZoomControls() {
		return is("showAndroidZoomControls");
	}

	public boolean isShowBackButton() {
		return is("showBackButton");
	}

	public boolean isShowReloadButton() {
		return is("showReloadButton");
	}

	public boolean isEnableShare() {
		return is("enableShare");
	}

	private boolean is(String name) {
		return "true".equals(attributes.get(name));
	}

	public String getSocialShareText() {
		return attributes.get("socialShareText");
	}

	public Integer getBackgroundColor() {
		// Boxed so that a missing colour stays null and callers can apply their own default.
		return attributes.get("backgroundColor") == null ? null : Color.parseColor(attributes.get("backgroundColor"));
	}

	public List<LibraryCatalog> getChildren() {
		return children;
	}

	public Library getLibrary() {
		return library;
	}

	private boolean isZipped() {
		// Comparing from the constant side keeps a null type from throwing.
		return CatalogType.INTERACTIVE_PACKAGE.equals(getCatalogType())
				|| (CatalogType.WEB.equals(getCatalogType()) && CatalogWebType.WEBZIP.equals(getCatalogWebType()));
	}

	/** Where the downloaded bytes are written. */
	public File getDownloadFile() {
		// Needs a "file" attribute, because File rejects a null child path with a
		// NullPointerException.
		return new File(library.getLibraryLoadInfo().getLocalBaseDir(), getFile());
	}

	/** The file to open; for zipped types, the folder they unzip into. */
	public File getLocalFile() {
		File file = getDownloadFile();
		// "issues/x.zip" becomes the folder "issues/x". The regex is anchored, so only a trailing
		// ".zip" is removed, and a zipped name without it maps to the download path itself.
		return isZipped() ? new File(file.getParentFile(), file.getName().replaceFirst("\\.zip$", "")) : file;
	}

	public String getRemoteUrl() {
		return library.getLibraryLoadInfo().processCatalogPath(getFile());
	}

	/** The folder an interactive catalog's relative resource paths resolve against. */
	public File getLocalBaseDir() {
		// For zipped types the unzipped folder is the base; otherwise it is the folder that holds
		// the file.
		return isZipped() ? getLocalFile() : getLocalFile().getParentFile();
	}

	public File getInteractiveCatalogFile() {
		// A zipped catalog carries its catalog.xml at the root of the unzipped folder.
		return isZipped() ? new File(getLocalFile(), "catalog.xml") : getLocalFile();
	}

	public File getLastDownloadPathAsLocalFile() {
		String path = COInteractiveViewerApplicationCache.getInstance().getString(getLastDownloadPathKey());
		return path == null ? null : new File(path);
	}

	public void setLastDownloadPath(File file) {
		COInteractiveViewerApplicationCache.getInstance().setString(getLastDownloadPathKey(), file.getAbsolutePath());
	}

	private String getLastDownloadPathKey() {
		// For library "lib1" and catalog "c7" the key is "lastDownloadPath_lib1_c7".
		return "lastDownloadPath_" + library.getLibraryId() + "_" + getCatalogId();
	}

	public boolean isDownloaded() {
		// The null check runs first, because getDownloadFile would throw without a file attribute.
		// For zipped types only an unzipped folder counts, not the zip alone.
		return getFile() != null && (isZipped() ? getLocalFile().isDirectory() : getLocalFile().exists());
	}

	/** Web catalogs other than WEBZIP load their pages from the library's location, so they need no download. */
	public boolean isDownloadedOrIsUrl() {
		return isUrlMode() || isDownloaded() || CatalogType.FOLDER.equals(getCatalogType())
				|| (CatalogType.WEB.equals(getCatalogType()) && !isZipped());
	}
}
