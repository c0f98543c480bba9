/*
 * Builds and shows the alert for a push notification, choosing its buttons from the type. Only "u"
 * and "is" can add an Open button. For "is", the catalog is looked up across the application's
 * libraries when the dialog is built, not when it is tapped.
 */
package com.zenmeren.cointeractiveviewer.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.i18n.I18nUtils;

public class NotificationHelper {

	/**
	 * Type "u" offers to open the URL in the browser, "is" to open the catalog with that id from
	 * the registered libraries (when one has it); any other type shows the text only.
	 */
	public static void showNotificationDialog(final Activity activity, String type, String message, String issueCloudId, String title, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);

		// Stays null unless an Open action applies, and that is what selects the single OK button
		// below.
		DialogInterface.OnClickListener openListener = null;
		if ("u".equals(type)) {
			openListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					COInteractiveViewerApplication.getInstance().launchExternalBrowser(activity, url);
				}
			};
		} else if ("is".equals(type)) {
			final LibraryCatalog catalog = findCatalog(issueCloudId);
			// An id found in no library gives an OK-only dialog instead of an Open button.
			if (catalog != null) {
				openListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LibraryOpenUtils.openCatalog(activity, catalog, false, null);
					}
				};
			}
		}

		// With an Open action the dialog offers Open and Cancel; otherwise only OK, which just
		// closes it.
		if (openListener != null) {
			builder.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_ABRIR), openListener);
			builder.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
		} else {
			builder.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK), null);
		}
		builder.show();
	}

	private static LibraryCatalog findCatalog(String catalogId) {
		// A registered library that has not been downloaded yet has no cached copy (null).
		for (Library library : COInteractiveViewerApplication.getInstance().getLibraries()) {
			// getCatalogWithId also searches nested catalogs. Libraries are tried in list order,
			// and the first one holding the id wins.
			if (library != null && library.getCatalogWithId(catalogId) != null) {
				return library.getCatalogWithId(catalogId);
			}
		}
		return null;
	}
}
