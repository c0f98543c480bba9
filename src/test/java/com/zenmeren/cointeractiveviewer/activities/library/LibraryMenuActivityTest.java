/*
 * Exercises LibraryMenuActivity on libraries of folders, an intelligent folder, and PDF, web-zip
 * and package catalogs. Catalogs are downloaded from a local HTTP server and opened, zips are
 * unzipped next to their originals, and stopped or failed downloads must leave nothing marked
 * downloaded. The options menu, language and subscription flows are covered too. Loading and
 * downloads run off the main thread, so each check goes through idleUntil with its 10 s limit.
 */
package com.zenmeren.cointeractiveviewer.activities.library;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestSupport;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.activities.subscriptions.SubscriptionsListActivity;
import com.zenmeren.cointeractiveviewer.menu.MenuManagerFragment;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.COAppI18n;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.standin.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryMenuActivityTest extends TestSupport {

	/**
	 * Folder holds PDF c1 and a HOLOGRAM catalog x, yet shows only "Child", so the unknown type is
	 * left out; enableQRInMenu adds Scan QR, and subscription s1 is the one bought in the last
	 * test.
	 */
	private static final String LIBRARY = "<library id='lib1' title='Lib' enableQRInMenu='true' disableLogout='true'>"
			+ "<subscription id='s1' name='Monthly'/>"
			+ "<catalog id='f' type='FOLDER' title='Folder'><catalog id='c1' type='PDF' title='Child' file='c1.pdf'/>"
			+ "<catalog id='x' type='HOLOGRAM' title='Unknown'/></catalog>"
			+ "<catalog id='i' type='INTELLIGENT_FOLDER' title='Smart' file='i.xml'/>"
			+ "<catalog id='p' type='PDF' title='Doc' file='p.pdf'/></library>";
	/**
	 * Lists p, x and c1 by id; the grid shows "Doc", "Child" in that order, leaving out x.
	 */
	private static final String SMART = "<intelligentFolder><catalog id='p'/><catalog id='x'/><catalog id='c1'/></intelligentFolder>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LibraryMenuActivity start(LibraryLoadInfo info) {
		return Robolectric.buildActivity(LibraryMenuActivity.class,
				new Intent().putExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO, info)).setup().get();
	}

	/** The library registered under another id than its file's, as one added by a CDS token is. */
	private LibraryMenuActivity startLocal() throws Exception {
		write(new File(tmp.getRoot(), "lib/i.xml"), SMART);
		// Registered as "app1" while the file says "lib1"; login state below is keyed by "app1".
		return start(LibraryLoadInfo.localLibraryWithPath(write(new File(tmp.getRoot(), "lib/lib1-library.xml"), LIBRARY), "app1"));
	}

	private static List<String> titles(LibraryMenuActivity a) {
		// Every grid item is a LibraryCatalog, and its title identifies it in the expected lists.
		ListAdapter adapter = ((GridView) a.findViewById(R.id.library_menu_gridview)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((LibraryCatalog) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	private static void waitForTitles(final LibraryMenuActivity a, final String... titles) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The grid changes once loading or a folder switch finishes, so the titles are
				// compared again on every try.
				return titles(a).equals(Arrays.asList(titles));
			}
		});
	}

	/**
	 * Positions index the grid as currently shown, which changes as folders are entered and left.
	 */
	private static void tap(LibraryMenuActivity a, int position) {
		((GridView) a.findViewById(R.id.library_menu_gridview)).performItemClick(null, position, 0);
	}

	@Test
	public void downloadsLibraryShowsFoldersAndDownloadsThenOpensCatalog() throws Exception {
		// Only p.pdf is served among the PDFs, and it is the one opened; c1.pdf is never fetched.
		File data = tmp.newFolder();
		write(new File(data, "files/lib1/lib1-library.xml"), LIBRARY);
		write(new File(data, "files/lib1/i.xml"), SMART);
		write(new File(data, "files/lib1/p.pdf"), "%PDF-1.4");
		HttpServer server = StandInServer.start(8090, data);
		try {
			final LibraryMenuActivity a = start(LibraryLoadInfo.remoteLibraryWithPath("http://localhost:8090/files/lib1/lib1-library.xml", "lib1"));
			waitForTitles(a, "Folder", "Smart", "Doc");
			// Position 0 enters Folder; onBackPressed returns to the top level, and position 1
			// then enters the intelligent folder.
			tap(a, 0);
			waitForTitles(a, "Child");
			a.onBackPressed();
			tap(a, 1);
			waitForTitles(a, "Doc", "Child");
			tapAndWait(a, 0);
			Intent opened = nextStarted(a);
			// A PDF is handed off as a VIEW intent typed application/pdf.
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals("application/pdf", opened.getType());
		} finally {
			server.stop(0);
		}
	}

	/** Taps a catalog that has to be downloaded and waits for its download's end. */
	private static void tapAndWait(LibraryMenuActivity a, int position) throws Exception {
		tap(a, position);
		final Dialog progress = ShadowDialog.getLatestDialog();
		TextView message = (TextView) progress.findViewById(android.R.id.message);
		// The progress dialog must show its message view with the download text.
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals("Downloading publication…", message.getText().toString());
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
	}

	private static Intent nextStarted(LibraryMenuActivity a) throws Exception {
		final ShadowActivity shadow = shadowOf(a);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent in place so that getNextStartedActivity can return it
				// after the wait.
				return shadow.peekNextStartedActivity() != null;
			}
		});
		return shadow.getNextStartedActivity();
	}

	/** A zip of the given names and contents. */
	private static File zip(File file, String... entries) throws Exception {
		file.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// Entries alternate name and content, so the count must be even; a trailing name makes
		// entries[i + 1] throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
		}
		out.close();
		return file;
	}

	@Test
	public void zipCatalogsOnTheDeviceAreUnzippedAndKept() throws Exception {
		File dir = new File(app.getAppDataDir(), "sync_z");
		zip(new File(dir, "site.zip"), "index.html", "<html/>");
		zip(new File(dir, "pkg1.zip"), "catalog.xml", "<catalog><page number='1' title='One'/></catalog>");
		LibraryMenuActivity a = start(LibraryLoadInfo.localLibraryWithPath(write(new File(dir, "z-library.xml"),
				"<library id='z' title='Z'><catalog id='w' type='WEB' webType='WEBZIP' title='Site' file='site.zip'/>"
						+ "<catalog id='k' type='INTERACTIVE_PACKAGE' title='Pkg' file='pkg1.zip'/></library>"), "z"));
		tap(a, 0);
		// site.zip is unzipped into site/ beside it, and the browser gets the file URI of
		// site/index.html.
		assertEquals(Uri.fromFile(new File(dir, "site/index.html")).toString(), nextStarted(a).getStringExtra("EXTRA_URL"));
		tap(a, 1);
		// The package zip is unzipped into pkg1/ and opened in CatalogViewerActivity.
		assertEquals(CatalogViewerActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertTrue(new File(dir, "pkg1/catalog.xml").exists());
		assertTrue(new File(dir, "site.zip").exists() && new File(dir, "pkg1.zip").exists());
	}

	@Test
	public void stoppedDownloadOrFailedUnzipLeavesNoCatalog() throws Exception {
		File data = tmp.newFolder();
		write(new File(data, "files/r/r-library.xml"), "<library id='r' title='R'><catalog id='p' type='PDF' title='Doc' file='p.pdf'/>"
				+ "<catalog id='w' type='WEB' webType='WEBZIP' title='Site' file='site.zip'/></library>");
		write(new File(data, "files/r/p.pdf"), "%PDF-1.4");
		// A random 80000-bit number in base 36 is about 15500 characters, enough that halving the
		// file below truncates the zip and unzipping fails.
		File zip = zip(new File(data, "files/r/site.zip"), "index.html", "<html/>", "data.txt", new BigInteger(80000, new Random()).toString(36));
		RandomAccessFile cut = new RandomAccessFile(zip, "rw");
		cut.setLength(zip.length() / 2);
		cut.close();
		HttpServer server = StandInServer.start(8090, data);
		try {
			LibraryLoadInfo info = LibraryLoadInfo.remoteLibraryWithPath("http://localhost:8090/files/r/r-library.xml", "r");
			ActivityController<LibraryMenuActivity> controller = Robolectric.buildActivity(LibraryMenuActivity.class,
					new Intent().putExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO, info)).setup();
			LibraryMenuActivity a = controller.get();
			waitForTitles(a, "Doc", "Site");
			// the screen goes while the download runs: it stops at its first block
			controller.pause().stop().destroy();
			tapAndWait(a, 0);
			// The stopped download must not leave p marked downloaded.
			assertFalse(info.getCachedLibrary().getCatalogWithId("p").isDownloaded());

			a = start(info);
			// A new screen on the same info taps Site: the truncated zip fails to unzip, shown as
			// "Unexpected error", and w stays undownloaded.
			tapAndWait(a, 1);
			assertEquals("Unexpected error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(info.getCachedLibrary().getCatalogWithId("w").isDownloaded());
			// The PDF still opens afterwards; nextStarted waits through its download.
			tap(a, 0);
			assertEquals("application/pdf", nextStarted(a).getType());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void optionsFollowLibraryFlagsAndLogin() throws Exception {
		LibraryMenuActivity a = startLocal();
		assertEquals(Arrays.asList("Folder", "Smart", "Doc"), titles(a));
		// Each option is read as its key and displayed text; logged out, Log in comes first, and
		// Scan QR appears because of enableQRInMenu.
		assertEquals(Arrays.asList("TR_INICIAR_SESION=Log in", "TR_IDIOMAS=Languages", "TR_ESCANEAR_QR=Scan QR",
				"TR_SUSCRIPCIONES=Subscriptions"), options(a));
		// A user set under "app1", the registered id, hides the Log in item.
		COInteractiveViewerApplicationCache.getInstance().setCurrentUsernameForLibraryId("ana", "app1");
		assertEquals(Arrays.asList("TR_IDIOMAS=Languages", "TR_ESCANEAR_QR=Scan QR", "TR_SUSCRIPCIONES=Subscriptions"), options(a));
		// TR_CERRAR_SESION through the menu handler clears that user, so Log in is listed again.
		a.onListItemSelected("MENU_TYPE_QUIOSCO", "TR_CERRAR_SESION");
		assertEquals("TR_INICIAR_SESION=Log in", options(a).get(0));
	}

	private List<String> options(LibraryMenuActivity a) {
		// Menu item 1 opens the fragment tagged MENU_TYPE_QUIOSCO; it is dismissed after reading,
		// so each call opens it afresh.
		shadowOf(a).clickMenuItem(1);
		shadowOf(a.getMainLooper()).idle();
		MenuManagerFragment menu = (MenuManagerFragment) a.getSupportFragmentManager().findFragmentByTag("MENU_TYPE_QUIOSCO");
		ListView list = (ListView) menu.getView().findViewById(R.id.menu_manager_listview);
		List<String> options = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			options.add(list.getAdapter().getItem(i) + "=" + ((TextView) list.getAdapter().getView(i, null, list)).getText());
		}
		menu.dismiss();
		shadowOf(a.getMainLooper()).idle();
		return options;
	}

	@Test
	public void chosenLanguageIsKeptAndApplied() throws Exception {
		LibraryMenuActivity a = startLocal();
		// English is the starting language.
		assertEquals("Options", I18nUtils.getTranslatedResource(R.string.TR_OPCIONES));
		a.onListItemSelected("MENU_TYPE_IDIOMAS", "es");
		shadowOf(a.getMainLooper()).idle();
		assertEquals("Opciones", I18nUtils.getTranslatedResource(R.string.TR_OPCIONES));
		// Switching back to English and reapplying the configuration restores Spanish from the
		// application cache, where the choice was saved.
		I18nUtils.setCurrentLanguage("en");
		COAppI18n.configureLanguage();
		assertEquals("es", COInteractiveViewerApplicationCache.getInstance().getLanguage());
		assertEquals("Opciones", I18nUtils.getTranslatedResource(R.string.TR_OPCIONES));
	}

	@Test
	public void boughtSubscriptionNotPurchasedShowsMessage() throws Exception {
		LibraryMenuActivity a = startLocal();
		// Subscriptions is started for a result; a buy result for s1 with no completed purchase
		// shows the message.
		a.onListItemSelected("MENU_TYPE_QUIOSCO", "TR_SUSCRIPCIONES");
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SubscriptionsListActivity.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(a).receiveResult(started.intent, SubscriptionsListActivity.RESULT_CODE_BUY_SUBSCRIPTION,
				new Intent().putExtra(SubscriptionsListActivity.RESULT_EXTRA_SUBSCRIPTION_ID, "s1"));
		assertEquals("The purchase was not completed",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
