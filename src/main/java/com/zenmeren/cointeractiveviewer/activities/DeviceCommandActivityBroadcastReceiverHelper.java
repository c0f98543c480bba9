package com.zenmeren.cointeractiveviewer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.activities.libraries.ILibraryListListener;
import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;

/**
 * Acts in the given screen on the remote commands the sync server receives.
 */
public class DeviceCommandActivityBroadcastReceiverHelper {

	private Activity activity;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("open".equals(intent.getStringExtra("ACTION"))) {
				open(intent.getStringExtra("LIBRARY_ID"), intent.getStringExtra("CATALOG_ID"));
			}
		}
	};

	public DeviceCommandActivityBroadcastReceiverHelper(Activity activity) {
		this.activity = activity;
	}

	public void registerForDeviceCommands() {
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
				new IntentFilter(COInteractiveSyncServer.NOTIFICATION_DEVICE_COMMAND));

		COInteractiveViewerApplication.getInstance().restartSyncServerIfNeeded();
	}

	public void unregisterForDeviceCommands() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
	}

	private void open(String libraryId, String catalogId) {
		LibraryLoadInfo libraryLoadInfo = COInteractiveViewerApplication.getInstance().getLibrariesInfo()
				.getLibraryLoadInfoForLibraryId(libraryId);

		if (libraryLoadInfo == null) {
			return;
		}

		Library library = libraryLoadInfo.getCachedLibrary();
		LibraryCatalog catalog = catalogId != null && library != null ? library.getCatalogWithId(catalogId) : null;

		if (catalog != null) {
			LibraryOpenUtils.openCatalog(activity, catalog, false, null);
		} else if (activity instanceof ILibraryListListener) {
			((ILibraryListListener) activity).openLibraryLoadInfo(libraryLoadInfo);
		} else {
			Intent intent = new Intent(activity, LibraryMenuActivity.class);
			intent.putExtra(LibrariesMenuActivity.EXTRA_LIBRARY_LOAD_INFO, libraryLoadInfo);
			activity.startActivity(intent);
		}
	}
}
