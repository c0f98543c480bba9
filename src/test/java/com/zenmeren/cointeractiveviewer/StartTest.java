/*
 * Checks the state the demo application starts in (its type, its session main activity, its
 * languages and a running sync server) and that the libraries screen then opens titled "Projects".
 */
package com.zenmeren.cointeractiveviewer;

import android.widget.GridView;

import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;
import com.zenmeren.commons.i18n.I18nUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends TestSupport {

	@Test
	public void theDemoApplicationStartsOnTheLibrariesScreen() {
		assertTrue(app instanceof DemoApplication);
		assertEquals(LibrariesMenuActivity.class, app.getSessionMainActivityClass());
		assertEquals(Arrays.asList("en", "es"), I18nUtils.getAvailableLanguages());
		assertTrue(app.getSyncServer().isAlive());

		LibrariesMenuActivity activity = Robolectric.setupActivity(LibrariesMenuActivity.class);

		assertEquals("Projects", activity.getSupportActionBar().getTitle().toString());
		GridView grid = (GridView) activity.findViewById(R.id.project_list_gridview);
		// With no library registered, the grid still holds one entry whose item is null: the
		// trailing cell, which LibrariesScreenTest also sees after two libraries (count 3).
		assertEquals(1, grid.getAdapter().getCount());
		assertNull(grid.getAdapter().getItem(0));
	}
}
