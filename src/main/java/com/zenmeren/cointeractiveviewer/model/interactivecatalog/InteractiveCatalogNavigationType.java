/*
 * Selects which page layers are used when showing a page; two modes are defined.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

/**
 * HORIZONTAL pages use the layers of the screen orientation; MAGAZINE_2x1_ADAPTABLE the universal ones.
 */
public enum InteractiveCatalogNavigationType {
	HORIZONTAL, MAGAZINE_2x1_ADAPTABLE
}
