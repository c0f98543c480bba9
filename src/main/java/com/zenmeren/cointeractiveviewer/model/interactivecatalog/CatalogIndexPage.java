/*
 * Holds no title or number of its own: both are read from the wrapped page on every call, so an
 * entry always matches the current page.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

/**
 * An entry of the catalog index: a page, shown by its title.
 */
public class CatalogIndexPage {

	private CatalogPage catalogPage;

	public CatalogIndexPage(CatalogPage catalogPage) {
		this.catalogPage = catalogPage;
	}

	public CatalogPage getCatalogPage() {
		return catalogPage;
	}

	public int getNumPage() {
		return catalogPage.getPageNumber();
	}

	public String getTitle() {
		return catalogPage.getTitle();
	}
}
