/*
 * Covers the libraries grid and the app's sync server. One test registers two local libraries,
 * checks their cells and the trailing null cell, then deletes one through a confirmation dialog
 * and checks that libraries.xml is updated. The other sends HTTP requests to the sync server on
 * port 8080. It checks file uploads into sync_<id> folders, that a library XML registers its
 * library once however often it is sent, and that open commands start the library menu or a
 * catalog's browser.
 */
package com.zenmeren.cointeractiveviewer.activities.libraries;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestSupport;
import com.zenmeren.cointeractiveviewer.activities.browser.BrowserActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.model.libraries.LibrariesInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.utils.IOUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import fi.iki.elonen.NanoHTTPD;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LibrariesScreenTest extends TestSupport {

	/**
	 * One WEB catalog in urlMode, which the open command with catalog=c1 sends to BrowserActivity.
	 */
	private static final String XML = "<library id=\"lib1\" title=\"Synced\"><catalog id=\"c1\" type=\"WEB\" title=\"W\" "
			+ "url=\"http://localhost/w\" urlMode=\"true\"/></library>";

	public static String http(String method, String path, String body) throws Exception {
		// The sync server listens on 8080 in these tests; getInputStream throws for an error
		// status, so a rejected request fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		return new String(IOUtils.readFully(c.getInputStream()), "UTF-8");
	}

	/** Another test run on this machine may hold the port for a while: start this app's server once it is free. */
	public static void ensureServer() throws Exception {
		final NanoHTTPD server = COInteractiveViewerApplication.getInstance().getSyncServer();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each try stops and restarts the server; a failed bind returns false, so
				// idleUntil keeps trying for up to 10 s.
				server.stop();
				try {
					server.start();
					return true;
				} catch (IOException e) {
					return false;
				}
			}
		});
	}

	private void register(String id) throws Exception {
		// The file goes where the sync server puts uploads, sync_<id> in the app data dir, and
		// save writes the list to libraries.xml.
		File file = write(new File(app.getAppDataDir(), "sync_" + id + "/" + id + "-library.xml"),
				"<library id=\"" + id + "\" title=\"Lib " + id + "\"/>");
		app.getLibrariesInfo().getLibrariesLoadInfo().add(LibraryLoadInfo.localLibraryWithPath(file, id));
		app.getLibrariesInfo().save();
	}

	@Test
	public void gridListsLibrariesAndDeleteAsksFirst() throws Exception {
		register("a");
		register("b");
		LibrariesMenuActivity activity = Robolectric.setupActivity(LibrariesMenuActivity.class);
		GridView grid = (GridView) activity.findViewById(R.id.project_list_gridview);
		ListAdapter adapter = grid.getAdapter();
		// Two libraries plus the trailing null cell.
		assertEquals(3, adapter.getCount());
		assertNull(adapter.getItem(2));

		View cell = adapter.getView(0, null, grid);
		assertEquals("Lib a", ((TextView) cell.findViewById(R.id.item_project_list_title)).getText().toString());
		cell.findViewById(R.id.item_project_list_delete).performClick();
		// Deleting only asks first; the positive button removes the library, and the idle lets the
		// removal reach the adapter.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		assertEquals(2, adapter.getCount());
		assertEquals("b", ((LibraryLoadInfo) adapter.getItem(0)).getLibraryId());
		// A new LibrariesInfo read from libraries.xml shows the deletion was saved, not just
		// removed in memory.
		assertEquals(1, new LibrariesInfo(new File(app.getAppDataDir(), "libraries.xml")).getLibrariesLoadInfo().size());
	}

	@Test
	public void syncedLibraryIsRegisteredOnceListedAndOpenedByCommand() throws Exception {
		ensureServer();
		LibrariesMenuActivity activity = Robolectric.setupActivity(LibrariesMenuActivity.class);

		// An upload to /libraries/<id>/<path> lands at sync_<id>/<path>; a file other than the
		// library XML registers nothing.
		assertEquals("OK", http("PUT", "/libraries/lib1/img/i.png", "png"));
		assertEquals("png", new String(IOUtils.readFully(new FileInputStream(new File(app.getAppDataDir(), "sync_lib1/img/i.png")))));
		shadowOf(getMainLooper()).idle();
		assertEquals(0, app.getLibrariesInfo().getLibrariesLoadInfo().size());

		http("PUT", "/libraries/lib1/lib1-library.xml", XML);
		// Sent twice to check that a repeated upload does not register the library again.
		http("PUT", "/libraries/lib1/lib1-library.xml", XML);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, app.getLibrariesInfo().getLibrariesLoadInfo().size());
		// The open screen updates too: one library plus the trailing cell.
		assertEquals(2, ((GridView) activity.findViewById(R.id.project_list_gridview)).getAdapter().getCount());

		// Without a library parameter nothing is started, though the server still answers OK.
		assertEquals("OK", http("POST", "/command?action=open", null));
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());

		http("POST", "/command?action=open&library=lib1", null);
		shadowOf(getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LibraryMenuActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("lib1", ((LibraryLoadInfo) started.getParcelableExtra("EXTRA_LIBRARY_LOAD_INFO")).getLibraryId());

		// A catalog parameter opens the catalog itself, here the urlMode web catalog, in
		// BrowserActivity.
		http("POST", "/command?action=open&library=lib1&catalog=c1", null);
		shadowOf(getMainLooper()).idle();
		assertEquals(BrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
