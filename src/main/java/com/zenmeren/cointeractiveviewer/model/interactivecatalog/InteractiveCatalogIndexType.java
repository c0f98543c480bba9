/*
 * Selects which pages the catalog index lists; two kinds are defined.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

/**
 * CATALOG_PAGE indexes every page; CUSTOM only the pages marked showInCustomIndex.
 */
public enum InteractiveCatalogIndexType {
	CATALOG_PAGE, CUSTOM
}
