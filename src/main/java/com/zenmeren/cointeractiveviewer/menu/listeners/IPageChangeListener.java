package com.zenmeren.cointeractiveviewer.menu.listeners;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;

/**
 * Receives the chosen index entry, which carries its page and page number.
 */
public interface IPageChangeListener {

	void onPageChangedFromIndex(CatalogIndexPage indexPage);
}
