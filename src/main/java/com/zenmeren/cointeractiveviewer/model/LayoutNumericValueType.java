/*
 * How a layout number is read: as a percentage or as an absolute value.
 */
package com.zenmeren.cointeractiveviewer.model;

public enum LayoutNumericValueType {
	PERCENTAGE, ABSOLUTE
}
