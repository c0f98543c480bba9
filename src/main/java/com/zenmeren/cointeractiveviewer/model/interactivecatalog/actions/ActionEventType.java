/*
 * Events that can start an action; TAP is the only one defined.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

public enum ActionEventType {
	TAP
}
