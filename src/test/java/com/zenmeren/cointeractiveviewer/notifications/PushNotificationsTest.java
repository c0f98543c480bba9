/*
 * Checks under Robolectric how a Parse push reaches the user. While a screen is resumed, the push
 * dialog opens on that screen. Otherwise a notification is posted on the default channel, and its
 * intent starts LibrariesMenuActivity, which shows the dialog once, even after recreation. The
 * second test calls NotificationHelper.showNotificationDialog directly and checks what its
 * positive button starts for each push type. The helpers drain the main looper, so any posted work
 * has run before the assertions.
 */
package com.zenmeren.cointeractiveviewer.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zenmeren.cointeractiveviewer.TestSupport;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationsTest extends TestSupport {

	/**
	 * The JSON payload is built by plain concatenation, so type, id and url must not hold quotes
	 * or backslashes. The assertions below expect t to become the dialog title and aps.alert its
	 * message.
	 */
	private void push(String type, String id, String url) throws Exception {
		Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName());
		intent.putExtra("com.parse.Data", "{\"tp\":\"" + type + "\",\"id\":\"" + id + "\",\"url\":\"" + url
				+ "\",\"t\":\"News\",\"aps\":{\"alert\":\"Hello\"}}");
		app.sendBroadcast(intent);
		// The receiver's work and any dialog it shows run on the main looper, so the looper is
		// drained before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Unwrapping one ContextWrapper level around the dialog's context gives the activity that
	 * showed it, which the tests compare with assertSame.
	 */
	private static Object owner() {
		return ((ContextWrapper) dialog().getContext()).getBaseContext();
	}

	/**
	 * Gives null when the click started nothing, which is how the missing-catalog case is
	 * detected.
	 */
	private static Intent clickOpen(Activity activity) {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aPushShowsItsDialogOnTheCurrentScreenOrANotificationThatOpensIt() throws Exception {
		// setup() leaves the screen resumed, so this push must show its dialog there and not post
		// a notification.
		ActivityController<LibrariesMenuActivity> screen = Robolectric.buildActivity(LibrariesMenuActivity.class).setup();
		push("txt", "", "");
		assertSame(screen.get(), owner());
		assertEquals("Hello", shadowOf(dialog()).getMessage());
		// After pause and stop no screen is resumed, so the next push must go out as a system
		// notification.
		screen.pause().stop();

		push("u", "", "http://localhost/news");
		// get(0) relies on the earlier "txt" push having posted no notification, since that push
		// went to the resumed screen.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("default", notification.getChannelId());
		// The saved Intent inside the content PendingIntent is what tapping the notification would
		// start.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LibrariesMenuActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://localhost/news", intent.getStringExtra("EXTRA_NOTIFICATION_URL"));

		// Building the menu screen with that intent acts as the tap, and the screen must then show
		// the dialog itself.
		ActivityController<LibrariesMenuActivity> started = Robolectric.buildActivity(LibrariesMenuActivity.class, intent).setup();
		assertSame(started.get(), owner());
		assertEquals("News", shadowOf(dialog()).getTitle());
		// The type extra must be removed once handled, so the same intent cannot raise the dialog
		// a second time.
		assertFalse(started.get().getIntent().hasExtra("EXTRA_NOTIFICATION_TYPE"));
		int shown = ShadowDialog.getShownDialogs().size();
		// Recreation keeps the intent, so an unchanged count of shown dialogs proves the push was
		// handled only once.
		started.recreate();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void theDialogActsByType() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		NotificationHelper.showNotificationDialog(activity, "txt", "Hello", null, "News", null);
		// For type "txt" the negative button must be GONE.
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		NotificationHelper.showNotificationDialog(activity, "u", "Hello", null, "News", "http://localhost/news");
		// For type "u" the started intent carries the push url as its data.
		assertEquals("http://localhost/news", clickOpen(activity).getDataString());

		// Registers a library holding catalog c1, so that type "is" can resolve its id argument
		// through the app's libraries.
		File library = write(new File(app.getFilesDir(), "lib/lib1-library.xml"), "<library id=\"lib1\" title=\"L\">"
				+ "<catalog id=\"c1\" type=\"INTERACTIVE\" title=\"C\" file=\"c1.xml\"/></library>");
		app.getLibrariesInfo().getLibrariesLoadInfo().add(LibraryLoadInfo.localLibraryWithPath(library, "lib1"));
		NotificationHelper.showNotificationDialog(activity, "is", "Hello", "c1", "News", null);
		Intent opened = clickOpen(activity);
		assertEquals(CatalogViewerActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("c1", opened.getStringExtra("EXTRA_LIBRARY_CATALOG_ID"));

		NotificationHelper.showNotificationDialog(activity, "is", "Hello", "missing", "News", null);
		// An id that no registered library holds must start nothing.
		assertNull(clickOpen(activity));
	}
}
