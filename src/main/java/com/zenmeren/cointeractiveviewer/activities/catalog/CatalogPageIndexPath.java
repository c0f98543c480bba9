package com.zenmeren.cointeractiveviewer.activities.catalog;

/**
 * Position of a page in the catalog: its page number, preceded by its parent's for a child page.
 */
public class CatalogPageIndexPath {

	private Integer[] indexes;

	public CatalogPageIndexPath(Integer... indexes) {
		this.indexes = indexes;
	}

	public Integer[] getIndexes() {
		return indexes;
	}
}
