package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

/**
 * Modes of showing a catalog on an external display; MIRROR is the only one.
 */
public enum ExternalDisplayModeType {
	MIRROR
}
