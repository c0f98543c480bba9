/*
 * Pages are looked up by a linear search on page number, and index entries for any page are built
 * on demand. Bookmarks are loaded lazily on the first getBookmarks call and written back in full
 * on every change, as page numbers each followed by a comma. The bookmark key needs
 * libraryCatalog, so setLibraryCatalog must run before any bookmark method. One size can be shared
 * by all orientations.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;

import java.util.ArrayList;

/**
 * An interactive catalog: its pages (found by page number), index entries and bookmarks. Bookmarks are
 * kept in the application cache under a key of the library and catalog ids.
 */
public class InteractiveCatalog {

	private LibraryCatalog libraryCatalog;
	private ArrayList<CatalogPage> pages = new ArrayList<>();
	private ArrayList<CatalogIndexPage> indexPages = new ArrayList<>();
	private ArrayList<Integer> bookmarks;
	private Size horizontalSize;
	private Size verticalSize;
	private Size universalSize;
	private Integer backgroundColor;
	private InteractiveCatalogNavigationType navigationType = InteractiveCatalogNavigationType.HORIZONTAL;
	private InteractiveCatalogIndexType indexType = InteractiveCatalogIndexType.CATALOG_PAGE;

	public LibraryCatalog getLibraryCatalog() {
		return libraryCatalog;
	}

	public void setLibraryCatalog(LibraryCatalog libraryCatalog) {
		this.libraryCatalog = libraryCatalog;
	}

	public ArrayList<CatalogPage> getPages() {
		return pages;
	}

	/**
	 * Returns the first page with that number, or null when none has it.
	 */
	public CatalogPage getPage(int pageNumber) {
		for (CatalogPage page : pages) {
			if (page.getPageNumber() == pageNumber) {
				return page;
			}
		}
		return null;
	}

	public ArrayList<CatalogIndexPage> getIndexPages() {
		return indexPages;
	}

	/** The index entry of a page, whether or not the index lists it. */
	public CatalogIndexPage getIndexPage(int pageNumber) {
		CatalogPage page = getPage(pageNumber);
		// A new entry is made on each call, so two calls never return the same object.
		return page == null ? null : new CatalogIndexPage(page);
	}

	private String getBookmarksKey() {
		// Example: library "lib" and catalog "cat" give "viewer_bookmarks_lib_cat".
		return "viewer_bookmarks_" + libraryCatalog.getLibrary().getLibraryId() + "_" + libraryCatalog.getCatalogId();
	}

	public ArrayList<Integer> getBookmarks() {
		if (bookmarks == null) {
			bookmarks = new ArrayList<>();
			String saved = COInteractiveViewerApplicationCache.getInstance().getString(getBookmarksKey());
			if (saved != null) {
				// Splits the saved text on commas and skips empty pieces. "3,7," yields pages 3
				// and 7.
				for (String number : saved.split(",")) {
					if (!number.isEmpty()) {
						bookmarks.add(Integer.valueOf(number));
					}
				}
			}
		}
		return bookmarks;
	}

	public void addBookmarkedPage(int pageNumber) {
		// getBookmarks runs first, so the field is loaded and non-null before the add. A page that
		// is already bookmarked is neither added nor saved again.
		if (!getBookmarks().contains(pageNumber)) {
			bookmarks.add(pageNumber);
			saveBookmarks();
		}
	}

	public void removeBookmarkedPage(int pageNumber) {
		// Integer.valueOf makes remove match by value. A plain int would remove by list position.
		// The list is saved even when the page was not bookmarked.
		getBookmarks().remove(Integer.valueOf(pageNumber));
		saveBookmarks();
	}

	private void saveBookmarks() {
		StringBuilder saved = new StringBuilder();
		for (Integer number : bookmarks) {
			// Every number is followed by a comma, so [3, 7] is stored as "3,7,", which the reader
			// accepts.
			saved.append(number).append(',');
		}
		COInteractiveViewerApplicationCache.getInstance().setString(getBookmarksKey(), saved.toString());
	}

	public ArrayList<DownloadableResource> getDownloadableResourcesForCatalogPage(CatalogPage page) {
		ArrayList<DownloadableResource> resources = new ArrayList<>();
		// Layers are gathered horizontal, then vertical, then universal. One resource is made per
		// item, and a src used in several layers appears once for each.
		ArrayList<CatalogPageLayer> layers = new ArrayList<>(page.getHorizontalLayers());
		layers.addAll(page.getVerticalLayers());
		layers.addAll(page.getUniversalLayers());
		for (CatalogPageLayer layer : layers) {
			for (BasePageItem item : layer.getItems()) {
				resources.add(new DownloadableResource(item.getSrc()));
			}
		}
		return resources;
	}

	/** The same size for every orientation. */
	public void setSize(Size size) {
		// All three fields refer to the same Size object.
		horizontalSize = size;
		verticalSize = size;
		universalSize = size;
	}

	public Size getHorizontalSize() {
		return horizontalSize;
	}

	public Size getVerticalSize() {
		return verticalSize;
	}

	public Size getUniversalSize() {
		return universalSize;
	}

	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public InteractiveCatalogNavigationType getNavigationType() {
		return navigationType;
	}

	public void setNavigationType(InteractiveCatalogNavigationType navigationType) {
		this.navigationType = navigationType;
	}

	public InteractiveCatalogIndexType getIndexType() {
		return indexType;
	}

	public void setIndexType(InteractiveCatalogIndexType indexType) {
		this.indexType = indexType;
	}
}
