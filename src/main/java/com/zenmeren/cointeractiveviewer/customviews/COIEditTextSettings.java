/*
 * Settings text field that forwards all three construction forms to AppCompatEditText unchanged.
 */
package com.zenmeren.cointeractiveviewer.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Text field of the settings screen.
 */
public class COIEditTextSettings extends AppCompatEditText {

	/**
	 * The three forms are the standard view constructors, so the field can be built in code or
	 * inflated from XML.
	 */
	public COIEditTextSettings(Context context) {
		super(context);
	}

	public COIEditTextSettings(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public COIEditTextSettings(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
