/*
 * Tests first-start library loading and launch modes against a local HTTP server that serves a
 * temporary folder. startServer writes two libraries: one with a PDF catalog and an interactive
 * catalog, and one requiring app version 9.0. Each test then points the application at them by
 * setting private fields or package metadata through reflection before starting activities. Work
 * done off the main thread is awaited with idleUntil and a condition.
 */
package com.zenmeren.cointeractiveviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 (initial libraries) and J18 (launch modes). */
public class LibraryLoadingTest extends TestSupport {

	/**
	 * Gives each test a fresh folder that is deleted afterwards, so files from one test never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private File data;
	/**
	 * Base URL of the served files folder, ending in a slash so relative paths can be appended
	 * directly.
	 */
	private String SERVER;

	@Before
	public void startServer() throws Exception {
		data = tmp.newFolder();
		// Library one lists two catalogs: c1, with a cover image, and i1, which points at the
		// interactive catalog file written next.
		write(new File(data, "files/a/one-library.xml"), "<library id='one' title='One'><catalog id='c1' type='PDF' file='c1.pdf' cover='c1.png'/>"
				+ "<catalog id='i1' type='INTERACTIVE' file='i1/catalog.xml'/></library>");
		write(new File(data, "files/a/i1/catalog.xml"), "<catalog width='100' height='100'><page number='1'/></catalog>");
		write(new File(data, "files/a/c1.png"), "cover");
		// With minAppVersion 9.0, this library is the one expected to raise the update dialog
		// counted in the first test.
		write(new File(data, "files/b/two-library.xml"), "<library id='two' title='Two' minAppVersion='9.0'/>");
		// Port 0 lets the system pick a free port, which is read back from the server's address.
		server = StandInServer.start(0, data);
		SERVER = "http://localhost:" + server.getAddress().getPort() + "/files/";
	}

	@After
	public void stopServer() {
		// stop(0) closes the server at once without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void initialLibrariesAreDownloadedListedAndAskForAnUpdateOnce() throws Exception {
		// Replaces the URLs the app loads on first start with the two served library files.
		ReflectionHelpers.setField(app, "initialLibraries", new String[] { SERVER + "a/one-library.xml", SERVER + "b/two-library.xml" });

		final LibrariesMenuActivity activity = Robolectric.setupActivity(LibrariesMenuActivity.class);
		// Waits until both libraries are registered and the progress dialog has closed, because
		// loading runs off the main thread.
		idleUntil(() -> app.getLibrariesInfo().getLibrariesLoadInfo().size() == 2 && !progressDialog().isShowing());

		assertEquals(3, ((GridView) activity.findViewById(R.id.project_list_gridview)).getAdapter().getCount());
		// The cover of c1 was downloaded as part of loading, not on demand.
		assertTrue(app.existsLocalFileForUrl(SERVER + "a/c1.png"));
		int updateDialogs = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only alerts with the newer-version message are counted, so other dialogs do not
			// affect the total.
			if (dialog instanceof AlertDialog && "This library needs a newer version of the app".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				updateDialogs++;
			}
		}
		// Exactly one: library two needs the update and library one does not, and the message is
		// not repeated.
		assertEquals(1, updateDialogs);

		// Clears the shown dialogs so the second start is judged on its own.
		ShadowDialog.reset();
		Robolectric.setupActivity(LibrariesMenuActivity.class);
		shadowOf(activity.getMainLooper()).idle();
		// With both libraries already registered, a second start shows no dialog at all, not even
		// the progress one.
		assertNull("a second start downloads nothing", ShadowDialog.getLatestDialog());
	}

	/**
	 * The first ProgressDialog shown since the last reset, or null if none has been shown.
	 */
	private static Dialog progressDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				return dialog;
			}
		}
		return null;
	}

	@Test
	public void anUnreachableLibraryEndsTheDialogWithNothingAdded() throws Exception {
		// Stopping the server before the start makes every download fail.
		server.stop(0);
		ReflectionHelpers.setField(app, "initialLibraries", new String[] { SERVER + "a/one-library.xml" });

		Robolectric.setupActivity(LibrariesMenuActivity.class);
		// Waits for the progress dialog to appear and then close, so the check runs after loading
		// has given up rather than before it began.
		idleUntil(() -> progressDialog() != null && !progressDialog().isShowing());

		// A library that cannot be fetched must leave nothing registered.
		assertTrue(app.getLibrariesInfo().getLibrariesLoadInfo().isEmpty());
	}

	@Test
	public void anInitialLibraryHandedInTheIntentIsUnpackedAndRegistered() throws Exception {
		// A zip holding only the library XML, under the name the app uses for id three.
		File zip = tmp.newFile("three.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("three-library.xml"));
		out.write("<library id='three' title='Three'/>".getBytes("UTF-8"));
		out.close();
		// The c/ folder is never written, so the title can only come from the zip given as the
		// initial XML.
		LibraryLoadInfo info = LibraryLoadInfo.remoteLibraryWithPath(SERVER + "c/three-library.xml", "three");
		info.setInitialLibraryXML(zip.getPath());

		// The assertion follows setup directly, so unpacking and registering the library happen
		// during setup.
		Robolectric.buildActivity(LibrariesMenuActivity.class, new Intent().putExtra("EXTRA_LIBRARY_LOAD_INFO", info)).setup();

		assertEquals("Three", app.getLibrariesInfo().getLibraryLoadInfoForLibraryId("three").getLibraryTitle());
	}

	@Test
	public void launchModesStartOnTheManifestsLibraryOrCatalog() throws Exception {
		// Edits the package's metadata in place, which is where the app reads its launch
		// configuration.
		Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		metaData.putString("LIBRARY_URL", SERVER + "a/one-library.xml");
		metaData.putString("LIBRARY_ID", "one");
		metaData.putString("LAUNCH_MODE", "LIBRARY");
		// Clears the cached main activity class so that getSessionMainActivityClass recomputes it
		// from the new launch mode.
		ReflectionHelpers.setField(app, "sessionMainActivityClass", null);
		ReflectionHelpers.setField(app, "launchMode", "LIBRARY");
		assertEquals(LibraryMenuActivity.class, app.getSessionMainActivityClass());

		// Credentials passed in the intent are stored for the library, as the username assertion
		// below checks.
		LibraryMenuActivity library = Robolectric.buildActivity(LibraryMenuActivity.class, new Intent().putExtra("USERNAME", "ana").putExtra("PASSWORD", "secret")).setup().get();
		final GridView catalogs = (GridView) library.findViewById(R.id.library_menu_gridview);
		// Library one has two catalogs, so the grid is ready once both are listed.
		idleUntil(() -> catalogs.getAdapter().getCount() == 2);
		assertEquals("ana", COInteractiveViewerApplicationCache.getInstance().getCurrentUsernameForLibraryId("one"));

		metaData.putString("LAUNCH_MODE", "CATALOG");
		metaData.putString("CATALOG_ID", "i1");
		ReflectionHelpers.setField(app, "sessionMainActivityClass", null);
		ReflectionHelpers.setField(app, "launchMode", "CATALOG");
		assertEquals(CatalogViewerActivity.class, app.getSessionMainActivityClass());
		Robolectric.buildActivity(CatalogViewerActivity.class).setup();
		// The viewer opens catalog i1, the interactive one, and counts as ready once it is current
		// and its library is loaded.
		idleUntil(() -> app.getCurrentActivity() instanceof CatalogViewerActivity
				&& ((CatalogViewerActivity) app.getCurrentActivity()).getCurrentLibrary() != null);
		// The catalog file has a single page numbered 1, so the viewer starts on that page.
		assertEquals(1, (int) ((CatalogViewerActivity) app.getCurrentActivity()).getCurrentPage().getPageNumber());
	}
}
