/*
 * Drives CatalogViewerActivity over a four-page catalog that writeLibrary writes as XML. The local
 * case covers item layout, a tap action, the index and viewer menus, a swipe, bookmarks saved to
 * the file, a push message and recreation. The remote case fetches the catalog file and page
 * images from a local HTTP server. start keeps the controller for recreation, and assertPage and
 * menuList read the current page and open a menu fragment's list.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import com.zenmeren.cointeractiveviewer.TestSupport;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.sun.net.httpserver.HttpServer;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import com.zenmeren.standin.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

public class CatalogViewerActivityTest extends TestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by start together with activity, so a test can recreate the screen and pick up the new
	 * instance.
	 */
	private ActivityController<CatalogViewerActivity> controller;
	private CatalogViewerActivity activity;

	@Test
	public void showsPagesFollowsTapsIndexAndSwipeAndKeepsBookmarks() throws Exception {
		// The load info is only a path; the library file it names is written on the next line,
		// before start reads it.
		LibraryLoadInfo info = LibraryLoadInfo.localLibraryWithPath(new File(tmp.getRoot(), "lib1-library.xml"), "lib1");
		writeLibrary(tmp.getRoot(), "lib1");
		new File(tmp.getRoot(), "cat1/img").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "cat1/img/a.png"));
		// A real 4x4 PNG, so page 1's image item can be decoded and laid out.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		start(info);
		shadowOf(getMainLooper()).idle();

		FrameLayout pageView = (FrameLayout) activity.findViewById(R.id.catalog_viewer_page);
		assertEquals(1, pageView.getChildCount());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pageView.getChildAt(0).getLayoutParams();
		// x="10%" and width="50%" are fractions of the page view's width, while y="20" and
		// height="100" are in the catalog's 1024-high units scaled to the view, with integer
		// division; for example, a view 2048 high gives topMargin 40 and height 200.
		assertEquals(pageView.getWidth() / 10, params.leftMargin);
		assertEquals(pageView.getWidth() / 2, params.width);
		assertEquals(20 * pageView.getHeight() / 1024, params.topMargin);
		assertEquals(100 * pageView.getHeight() / 1024, params.height);

		// The push broadcast is addressed to the app's package; the alert it raises must use the
		// visible activity, reached through the ContextWrapper the dialog holds.
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("com.parse.Data", "{\"tp\":\"txt\",\"aps\":{\"alert\":\"Hello\"}}"));
		shadowOf(getMainLooper()).idle();
		AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(push).getMessage().toString());
		assertSame(activity, ((ContextWrapper) push.getContext()).getBaseContext());
		push.dismiss();

		// Page 1's image has a TAP action GO_TO_PAGE 3, and page 3 has no layers, so the page view
		// is left with no children.
		pageView.getChildAt(0).performClick();
		assertPage(3);
		assertEquals(0, pageView.getChildCount());

		// Menu item 1 opens the index fragment; position 1 is the second page, whose
		// backgroundColor #FF0000 becomes the view's background.
		menuList(1, "MENU_TYPE_INDEX").performItemClick(null, 1, 1);
		assertPage(2);
		assertEquals(Color.RED, ((ColorDrawable) pageView.getBackground()).getColor());

		ListView options = menuList(2, "MENU_TYPE_VIEWER");
		// The first viewer option, TR_ANADIR_MARCADOR, is chosen while page 2 is shown; the parse
		// below shows that it bookmarked that page.
		assertEquals("TR_ANADIR_MARCADOR", options.getAdapter().getItem(0));
		options.performItemClick(null, 0, 0);

		// A drag from x 50 to x 400 at y 300 over 40 ms is a rightward swipe, which goes back one
		// page, from 2 to 1.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 300, 0));
		assertPage(1);

		LibraryCatalog libraryCatalog = info.getCachedLibrary().getCatalogWithId("cat1");
		// Parsing the catalog file anew shows the bookmark was written to disk, not only held in
		// memory.
		InteractiveCatalog again = COInteractiveViewerApplication.getInstance().getInteractiveCatalogParser().parse(libraryCatalog.getInteractiveCatalogFile(), libraryCatalog);
		assertTrue(again.getPage(2).isBookmarked());
		assertFalse(again.getPage(1).isBookmarked());

		// a menu the screen is recreated under has lost its catalog: it closes
		menuList(1, "MENU_TYPE_INDEX");
		// recreate builds a new instance, so activity must be replaced before the fragment check.
		activity = controller.recreate().get();
		shadowOf(getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("MENU_TYPE_INDEX"));
	}

	@Test
	public void downloadsTheCatalogAndMissingPageResourcesFromTheLibraryServer() throws Exception {
		// Port 8090 is the server started below; the local base dir gets the library too, but its
		// catalog.xml is deleted so the viewer has to download it.
		LibraryLoadInfo info = LibraryLoadInfo.remoteLibraryWithPath("http://localhost:8090/files/lib2-library.xml", "lib2");
		writeLibrary(info.getLocalBaseDir(), "lib2");
		new File(info.getLocalBaseDir(), "cat1/catalog.xml").delete();
		// The served folder has the full library plus both images; c.png exists only there and
		// belongs to page 4.
		writeLibrary(new File(tmp.getRoot(), "files"), "lib2");
		write(tmp.getRoot(), "files/cat1/img/a.png", "png");
		write(tmp.getRoot(), "files/cat1/img/c.png", "png");
		HttpServer server = StandInServer.start(8090, tmp.getRoot());
		try {
			start(info);
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					// The activity is looked up on each check because page 1 appears only once the
					// catalog and a.png have arrived.
					activity = (CatalogViewerActivity) app.getCurrentActivity();
					return activity != null && ((FrameLayout) activity.findViewById(R.id.catalog_viewer_page)).getChildCount() == 1;
				}
			});
			assertPage(1);
			// a.png was copied into the local folder as a page resource the local copy lacked.
			assertTrue(new File(info.getLocalBaseDir(), "cat1/img/a.png").exists());

			// the key's page fetches its files, and its action shows page 2 meanwhile
			activity.runAction(new BaseCatalogAction(BaseCatalogAction.ActionType.COI_KEY, "k"));
			// The latest dialog is the progress shown while page 4's files download; action key
			// "k" matches page 4's keys="k", whose GO_TO_PAGE goes to page 2.
			final Dialog progress = ShadowDialog.getLatestDialog();
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !progress.isShowing();
				}
			});
			assertPage(2);
		} finally {
			// Stopped in finally so port 8090 is free for later tests even after a failed
			// assertion.
			server.stop(0);
		}
	}

	private CatalogViewerActivity start(LibraryLoadInfo info) {
		Intent intent = new Intent(app, CatalogViewerActivity.class).putExtra("EXTRA_LIBRARY_LOAD_INFO", info)
				.putExtra("EXTRA_LIBRARY_CATALOG_ID", "cat1");
		controller = Robolectric.buildActivity(CatalogViewerActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	private void writeLibrary(File dir, String id) throws Exception {
		// The catalog path cat1/catalog.xml is relative to dir, so the same call fills both a
		// local folder and the served one.
		write(dir, id + "-library.xml", "<library id=\"" + id + "\" title=\"L\"><catalog id=\"cat1\" type=\"INTERACTIVE\" title=\"C\" file=\"cat1/catalog.xml\"/></library>");
		// Page 1's image taps to page 3, page 2 only sets a red background, page 3 is empty, and
		// page 4's image needs img/c.png and has a keyed action to page 2.
		write(dir, "cat1/catalog.xml", "<catalog width=\"768\" height=\"1024\"><page number=\"1\" title=\"One\"><layer orientation=\"vertical\">"
				+ "<item type=\"image\" src=\"img/a.png\" x=\"10%\" y=\"20\" width=\"50%\" height=\"100\"><action event=\"TAP\" type=\"GO_TO_PAGE\" value=\"3\"/></item>"
				+ "</layer></page><page number=\"2\" title=\"Two\" backgroundColor=\"#FF0000\"/><page number=\"3\" title=\"Three\"/>"
				+ "<page number=\"4\" title=\"Four\"><layer orientation=\"vertical\"><item type=\"image\" src=\"img/c.png\" x=\"0\" y=\"0\" width=\"10\" height=\"10\">"
				+ "<action type=\"GO_TO_PAGE\" value=\"2\" keys=\"k\"/></item></layer></page></catalog>");
	}

	private void assertPage(int number) {
		assertEquals(number, (int) activity.getCurrentPage().getPageNumber());
	}

	private ListView menuList(int menuItemId, String tag) {
		// The idle lets the fragment transaction commit before it is looked up by tag.
		shadowOf(activity).clickMenuItem(menuItemId);
		shadowOf(getMainLooper()).idle();
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		return (ListView) fragment.getView().findViewById(R.id.menu_manager_listview);
	}

	private static void write(File dir, String path, String text) throws Exception {
		// Like TestSupport.write, but it takes a folder and a relative path and returns nothing.
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
