/*
 * Colour and orientation helpers used when drawing the viewer.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;

public class COIUIUtils {

	/** The colour with its alpha replaced: 0.5f gives half transparency. */
	public static int colorWithAlpha(int color, float alpha) {
		// Trace: alpha 0.5f gives round(127.5) = 128, with the red, green and blue of the input
		// colour kept.
		return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
	}

	/** Whether the page is shown with its landscape (horizontal) layers: the screen is landscape. */
	public static boolean isCurrentOrientationForCatalogPageLandscape(Context context, CatalogPage catalogPage) {
		// Read from the current configuration at call time, so the answer changes once a rotation
		// has been applied.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
