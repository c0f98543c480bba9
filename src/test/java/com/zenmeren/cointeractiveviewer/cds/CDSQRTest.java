/*
 * Feeds QR scan results straight into the libraries menu's onActivityResult and checks what each
 * kind of code does against a StandInServer on port 8090, whose data files sit in a temporary
 * folder. Share tokens add and open CDS libraries, and library URLs become CDS libraries only when
 * a config file exists. Add-device links register the device, other URLs open in a viewer, and
 * availability checks turn server data into listener calls. Much of this work finishes
 * asynchronously, so the helpers alternate idling the main looper with short sleeps, up to 100
 * rounds. They stop once a started activity, a dialog, a toast or the expected callbacks appear.
 */
package com.zenmeren.cointeractiveviewer.cds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sun.net.httpserver.HttpServer;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestSupport;
import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.cointeractiveviewer.webservice.checkavailability.ICOICheckAvailabilityListener;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class CDSQRTest extends TestSupport {

	private static final String URL = "http://localhost:8090/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private LibrariesMenuActivity activity;

	@Before
	public void setUp() throws Exception {
		// Token files name the application and its library URL; tok1 adds a CDS config URL, and
		// tok2 requires a login with the given credentials.
		data("cds/tokens/tok1.properties", "applicationId=app1\nmanagerUrl=" + URL + "files/app1-library.xml\ncdsConfigUrl="
				+ URL + "files/app1-cds-config.xml");
		data("cds/tokens/tok2.properties", "applicationId=app2\nmanagerUrl=" + URL + "files/app2-library.xml\nlogin=true\nusername=ana\npassword=pw");
		data("cds/messages.properties", "unknownToken=No such share code");
		// A config file is written only for cdslib, and libraryUrlIsCdsOnlyWithConfig relies on
		// it.
		data("files/cdslib-cds-config.xml", "<CDSConfig applicationId=\"cdsapp\" serverUrl=\"" + URL + "cds\"/>");
		// Link L1 exists even though it is empty; L2 is never written, so linking with it fails.
		data("cds/links/L1.properties", "");
		server = StandInServer.start(8090, tmp.getRoot());
		// A fixed ANDROID_ID names the device file that linking creates, checked later as
		// cds/devices/dev1.properties.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
		activity = Robolectric.buildActivity(LibrariesMenuActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void shareTokenAddsAndOpensCdsLibrary() throws Exception {
		assertEquals(LibraryMenuActivity.class.getName(), scanAndWait("cointeractive://add-application/tok1").getComponent().getClassName());
		LibraryLoadInfo info = library("app1");
		assertEquals(LibraryLoadInfoType.REMOTE_CDS, info.getType());
		assertEquals(URL + "files/app1-library.xml", info.getPath());
	}

	@Test
	public void libraryUrlIsCdsOnlyWithConfig() throws Exception {
		scanAndWait(URL + "files/cdslib-library.xml");
		assertEquals("cdsapp", library("cdslib").getCdsApplicationId());
		scanAndWait(URL + "files/plain-library.xml");
		assertEquals(LibraryLoadInfoType.REMOTE, library("plain").getType());
	}

	@Test
	public void loginAndTokenErrors() throws Exception {
		scan("cointeractive://add-application/tok2");
		// Cancelling the login dialog ends in the generic unexpected-error message.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO), message());

		scan("cointeractive://add-application/tok2");
		AlertDialog login = dialog();
		// The login dialog's custom view holds the username field first and the password field
		// second.
		ViewGroup fields = (ViewGroup) shadowOf(login).getView();
		((EditText) fields.getChildAt(0)).setText("ana");
		((EditText) fields.getChildAt(1)).setText("pw");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForActivity();
		// A successful login stores the username against the library id app2.
		assertEquals("ana", COInteractiveViewerApplicationCache.getInstance().getCurrentUsernameForLibraryId("app2"));

		scan("cointeractive://add-application/nope");
		assertEquals("No such share code", message());
	}

	@Test
	public void addDeviceAndOtherCodes() throws Exception {
		scan(URL + "cds/add-device/L1");
		// Waits on a toast rather than a dialog, because linking reports success only by toast.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			idle();
		}
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_DEVICE_LINKED), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(tmp.getRoot(), "cds/devices/dev1.properties").isFile());

		scan(URL + "cds/add-device/L2");
		assertEquals(I18nUtils.getTranslatedResource(R.string.TR_ERROR_LINKING_DEVICE), message());

		// A URL that is none of the known forms is handed to an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, scanAndWait(URL + "other").getAction());
	}

	@Test
	public void availabilityFollowsServerData() throws Exception {
		data("cds/availability/a1.properties", "status=available\nlimit=3");
		data("cds/availability/a2.properties", "status=updatesBlocked\nmessage=Update first");
		// A StringBuffer, because callbacks may arrive from other threads; each callback appends
		// one entry ending in ";".
		final StringBuffer out = new StringBuffer();
		CDSManager cds = new CDSManager(activity);
		for (String id : new String[] { "a1", "a2", "a3" }) {
			cds.checkAppAvailability(LibraryLoadInfo.remoteLibraryWithPath(URL + id + "-library.xml", id),
					new ICOICheckAvailabilityListener() {
				public void applicationCompletelyBlocked(String message) {
					out.append("blocked " + message + ";");
				}

				public void applicationUpdatesBlocked(String message) {
					out.append(message + ";");
				}

				public void applicationAvailableWithLimitPublications(Integer limit) {
					out.append(limit + ";");
				}
			});
		}
		// Polls until three ";"-separated entries exist, one per library, in whatever order they
		// arrive.
		for (int i = 0; i < 100 && out.toString().split(";").length < 3; i++) {
			idle();
		}
		// a3 has no availability file and is reported completely blocked with Unknown application;
		// the order of entries is not checked.
		assertTrue(out.indexOf("3;") >= 0 && out.indexOf("Update first;") >= 0 && out.indexOf("blocked Unknown application;") >= 0);
	}

	private void data(String path, String content) throws Exception {
		write(new File(tmp.getRoot(), path), content);
	}

	private void scan(String contents) {
		// Bypasses the scanner by delivering the result it would return under
		// IntentIntegrator.REQUEST_CODE.
		activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
	}

	private Intent scanAndWait(String contents) throws Exception {
		scan(contents);
		return waitForActivity();
	}

	/**
	 * Returns null if nothing starts within 100 rounds, which is at least five seconds of
	 * sleeping.
	 */
	private Intent waitForActivity() throws Exception {
		Intent started = null;
		for (int i = 0; i < 100 && started == null; i++) {
			idle();
			started = shadowOf(activity).getNextStartedActivity();
		}
		return started;
	}

	private AlertDialog dialog() throws Exception {
		for (int i = 0; i < 100; i++) {
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs shown during network work are skipped, so only a prompt or a
			// message dialog is returned.
			if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
				return dialog;
			}
		}
		throw new AssertionError("no dialog");
	}

	private String message() throws Exception {
		// Dismissing first means the next dialog() call cannot return this one again, since it
		// checks isShowing.
		AlertDialog dialog = dialog();
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	private LibraryLoadInfo library(String id) {
		return app.getLibrariesInfo().getLibraryLoadInfoForLibraryId(id);
	}

	private void idle() throws InterruptedException {
		// Runs pending main-thread work, then sleeps 50 ms so background threads have time to post
		// more.
		shadowOf(getMainLooper()).idle();
		Thread.sleep(50);
	}
}
