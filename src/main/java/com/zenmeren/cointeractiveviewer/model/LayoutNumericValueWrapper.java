/*
 * Parses a layout size string into a numeric value and a type, percentage when the string contains
 * "%" and absolute otherwise, and keeps the first value as the original.
 */
package com.zenmeren.cointeractiveviewer.model;

public class LayoutNumericValueWrapper {

	
	
	private LayoutNumericValueType type;
	private Integer value;
	private Integer originalValue;

	
	public static LayoutNumericValueWrapper buildWithString(String str){
		
		LayoutNumericValueWrapper lnvw = new LayoutNumericValueWrapper();
		// For "50%" the "%" sits at index 2, giving PERCENTAGE 50; "120" gives ABSOLUTE 120. Any
		// text after "%" is ignored, and a non-numeric part throws NumberFormatException.
		int pos = str.indexOf("%");
		
		if (pos != -1) {
			lnvw.setType(LayoutNumericValueType.PERCENTAGE);
			lnvw.setValue(Integer.parseInt(str.substring(0, pos)));
			lnvw.setOriginalValue(Integer.parseInt(str.substring(0, pos)));
		} else {
			lnvw.setType(LayoutNumericValueType.ABSOLUTE);
			lnvw.setValue(Integer.parseInt(str));
			lnvw.setOriginalValue(Integer.parseInt(str));
		}
		return lnvw;
	}
	
	
	
	public LayoutNumericValueWrapper() {	}

	public Integer getValue() {
		return value;
	}

	/**
	 * The original value is filled only while still null, so later value changes leave it
	 * untouched.
	 */
	public void setValue(Integer value) {
		this.value = value;
		
		if (this.originalValue == null)
			this.originalValue = value;
	}

	public LayoutNumericValueType getType() {
		return type;
	}

	public void setType(LayoutNumericValueType type) {
		this.type = type;
	}


	public Integer getOriginalValue() {
		return originalValue;
	}


	public void setOriginalValue(Integer originalValue) {
		this.originalValue = originalValue;
	}
	
	
}
