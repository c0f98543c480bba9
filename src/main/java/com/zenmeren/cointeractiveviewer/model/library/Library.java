/*
 * Wraps the attribute map of a library XML root and exposes typed views of it: flags are true only
 * for the exact string "true", theme colours fall back to the DEFAULT_ constants, and icon paths
 * resolve through LibraryLoadInfo.processCatalogPath. The catalog and subscription lists start
 * empty, and the getters hand out the live lists, so whoever builds the object fills them. The
 * download-complete state is a marker file in the load info's local base dir. The update-asked
 * state combines an in-memory field with a key in the application cache.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import android.graphics.Color;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A library as its XML file describes it: catalogs (folders nest more), subscriptions and theme.
 */
public class Library {

	/**
	 * Opaque ARGB values (alpha byte FF), used whenever the library gives no colour attribute.
	 */
	public static final int DEFAULT_TOOLBAR_BACKGROUND_COLOR = 0xFF212121;
	public static final int DEFAULT_TOOLBAR_TINT_COLOR = Color.WHITE;
	public static final int DEFAULT_TOOLBAR_TINT_SECONDARY_COLOR = 0xFFBDBDBD;
	public static final int DEFAULT_LIST_CATALOGS_BACKGROUND_COLOR = Color.WHITE;

	/**
	 * Every getter reads from this map on each call, so a missing attribute gives null, or false
	 * for flags.
	 */
	private final Map<String, String> attributes;
	private final LibraryLoadInfo libraryLoadInfo;
	private final ArrayList<LibraryCatalog> catalogs = new ArrayList<LibraryCatalog>();
	private final ArrayList<LibrarySubscription> subscriptions = new ArrayList<LibrarySubscription>();
	/**
	 * Set by markUpdateAskedIfCachedInfo; it holds for this object even when nothing was
	 * persisted.
	 */
	private boolean updateAsked;

	public Library(Map<String, String> attributes, LibraryLoadInfo libraryLoadInfo) {
		this.attributes = attributes;
		this.libraryLoadInfo = libraryLoadInfo;
	}

	public String getLibraryId() {
		return attributes.get("id");
	}

	public String getTitle() {
		return attributes.get("title");
	}

	public String getIconUrl() {
		// The icon path is relative to the library file, so it becomes a URL beside a remote file
		// or a file URL on the device.
		return attributes.get("icon") == null ? null : libraryLoadInfo.processCatalogPath(attributes.get("icon"));
	}

	public String getMinAppVersion() {
		return attributes.get("minAppVersion");
	}

	public String getInstallUrlAppVersion() {
		return attributes.get("installUrlAppVersion");
	}

	public boolean isSingleIssueApp() {
		return "true".equals(attributes.get("singleIssueApp"));
	}

	public boolean isDisableLogin() {
		return "true".equals(attributes.get("disableLogin"));
	}

	public boolean isDisableLogout() {
		return "true".equals(attributes.get("disableLogout"));
	}

	public boolean isDisableChangeLanguage() {
		return "true".equals(attributes.get("disableChangeLanguage"));
	}

	public boolean isEnableQRInMenu() {
		return "true".equals(attributes.get("enableQRInMenu"));
	}

	public int getThemeToolbarBackgroundColor() {
		return getColor("toolbarBackgroundColor", DEFAULT_TOOLBAR_BACKGROUND_COLOR);
	}

	public int getThemeToolbarTintColor() {
		return getColor("toolbarTintColor", DEFAULT_TOOLBAR_TINT_COLOR);
	}

	public int getThemeToolbarTintSecondaryColor() {
		return getColor("toolbarTintSecondaryColor", DEFAULT_TOOLBAR_TINT_SECONDARY_COLOR);
	}

	public int getThemeListCatalogsBackgroundColor() {
		return getColor("listCatalogsBackgroundColor", DEFAULT_LIST_CATALOGS_BACKGROUND_COLOR);
	}

	private int getColor(String name, int defaultColor) {
		// A present but unparseable value makes Color.parseColor throw IllegalArgumentException
		// instead of falling back to the default.
		return attributes.get(name) == null ? defaultColor : Color.parseColor(attributes.get(name));
	}

	/** The downloaded state is a marker file beside the library's own files, so it survives restarts. */
	public boolean isCompletelyDownloaded() {
		return getCompleteMarker().exists();
	}

	public void setIsCompletelyDownloaded(boolean completelyDownloaded) {
		File marker = getCompleteMarker();
		try {
			if (completelyDownloaded) {
				// The base dir may not exist yet on a first download, and createNewFile needs the
				// folder.
				marker.getParentFile().mkdirs();
				// If the marker already exists, createNewFile returns false and changes nothing,
				// so marking twice is harmless.
				marker.createNewFile();
			} else {
				// Deleting a missing marker just returns false, so clearing twice is harmless too.
				marker.delete();
			}
		} catch (IOException e) {
			// The I/O failure is rethrown unchecked, so callers get no boolean failure result.
			throw new IllegalStateException(e);
		}
	}

	private File getCompleteMarker() {
		// For a library with id "abc" the marker is ".abc-complete" in the load info's local base
		// dir.
		return new File(libraryLoadInfo.getLocalBaseDir(), "." + getLibraryId() + "-complete");
	}

	public boolean updateAsked() {
		// Any non-null cached value counts as asked, whatever its content.
		return updateAsked || COInteractiveViewerApplicationCache.getInstance().getString(getUpdateAskedKey()) != null;
	}

	/** Asked for this object; remembered across runs only once the library has a cached copy. */
	public void markUpdateAskedIfCachedInfo() {
		updateAsked = true;
		if (libraryLoadInfo.hasCachedLibrary()) {
			COInteractiveViewerApplicationCache.getInstance().setString(getUpdateAskedKey(), "true");
		}
	}

	private String getUpdateAskedKey() {
		// Because the key includes minAppVersion, raising it asks again; id "lib1" with version
		// "2.0" gives "updateAsked_lib1_2.0", and a missing version gives "updateAsked_lib1_null".
		return "updateAsked_" + getLibraryId() + "_" + getMinAppVersion();
	}

	public List<LibraryCatalog> getCatalogs() {
		// The live list, which the builder fills; nested catalogs hang off each catalog's
		// children.
		return catalogs;
	}

	/** Top-level catalogs of a type this viewer knows. */
	public List<LibraryCatalog> getDirectValidCatalogs() {
		return getValidCatalogs(catalogs);
	}

	/** The catalogs of a type this viewer knows. */
	public static List<LibraryCatalog> getValidCatalogs(List<LibraryCatalog> catalogs) {
		ArrayList<LibraryCatalog> valid = new ArrayList<LibraryCatalog>();
		for (LibraryCatalog catalog : catalogs) {
			// getCatalogType is null for a missing or unrecognised type, and that is what filters
			// the catalog out.
			if (catalog.getCatalogType() != null) {
				valid.add(catalog);
			}
		}
		return valid;
	}

	public LibraryCatalog getCatalogWithId(String catalogId) {
		return findCatalog(catalogs, catalogId);
	}

	/**
	 * Depth-first: each catalog is checked before its children, and the first match in list order
	 * wins. catalogId must not be null, because equals is called on it.
	 */
	private static LibraryCatalog findCatalog(List<LibraryCatalog> catalogs, String catalogId) {
		for (LibraryCatalog catalog : catalogs) {
			LibraryCatalog found = catalogId.equals(catalog.getCatalogId()) ? catalog : findCatalog(catalog.getChildren(), catalogId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public List<LibrarySubscription> getAllSubscriptions() {
		// The live list, filled by the builder.
		return subscriptions;
	}

	public LibraryLoadInfo getLibraryLoadInfo() {
		return libraryLoadInfo;
	}
}
