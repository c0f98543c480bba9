/*
 * Holds a mutable list of page items. The getter returns the list itself, so changes made through
 * it change the layer.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;

import java.util.ArrayList;

/**
 * A layer of items for one orientation ("horizontal", "vertical" or "universal").
 */
public class CatalogPageLayer {

	private ArrayList<BasePageItem> items = new ArrayList<>();

	public ArrayList<BasePageItem> getItems() {
		return items;
	}
}
