/*
 * Catalog kinds, matched by exact name against a catalog's "type" attribute.
 */
package com.zenmeren.cointeractiveviewer.model.library;

public enum CatalogType {
	PDF, INTERACTIVE, INTERACTIVE_PACKAGE, FOLDER, INTELLIGENT_FOLDER, OTHER, WEB, VIDEO
}
