package com.zenmeren.cointeractiveviewer.activities.catalog;

/**
 * Position of a page in the catalog: its page number, preceded by its parent's for a child page. Nothing
 * reads it back.
 */
public class CatalogPageIndexPath {

	public CatalogPageIndexPath(Integer... indexes) {
	}
}
