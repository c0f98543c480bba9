/*
 * Drives the settings screen under Robolectric and checks its effects outside the view itself.
 * Typing a device name updates the application cache and the name the sync server reports over
 * HTTP. The switch stops and restarts that server and leaves auto-start on. A scan result finishes
 * the activity with the scanned text. ensureServer runs first because the HTTP and switch checks
 * rely on a server that is alive.
 */
package com.zenmeren.cointeractiveviewer.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesScreenTest.ensureServer;
import static com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesScreenTest.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends TestSupport {

	@Test
	public void deviceNameSwitchAndScan() throws Exception {
		ensureServer();
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

		((EditText) activity.findViewById(R.id.settings_manager_device_name_edit_text)).setText("Tablet 1");
		assertEquals("Tablet 1", COInteractiveViewerApplicationCache.getInstance().getDeviceName());
		// The server's root JSON begins with the device name, so checking only this prefix shows
		// the edit reached the server without depending on the status contents.
		assertTrue(http("GET", "/", null).startsWith("{\"deviceName\":\"Tablet 1\",\"status\":{"));

		SwitchCompat serverSwitch = (SwitchCompat) activity.findViewById(R.id.settings_manager_switch);
		// The switch starts checked, matching a server that is already running.
		assertTrue(serverSwitch.isChecked());
		serverSwitch.setChecked(false);
		assertFalse(app.getSyncServer().isAlive());
		serverSwitch.setChecked(true);
		assertTrue(app.getSyncServer().isAlive());
		// Turning the switch back on also records auto-start in the cache.
		assertTrue(COInteractiveViewerApplicationCache.getInstance().autoStartSyncServer());

		activity.findViewById(R.id.settings_manager_scan_button).performClick();
		// The scan button starts the barcode scanner for a result; the test hands back a
		// SCAN_RESULT extra as the scanner would, instead of running it.
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "qr1"));
		// A successful scan ends the settings screen and passes the contents up under
		// RESULT_CODE_QR_SCANNED.
		assertTrue(activity.isFinishing());
		assertEquals(SettingsActivity.RESULT_CODE_QR_SCANNED, shadowOf(activity).getResultCode());
		assertEquals("qr1", shadowOf(activity).getResultIntent().getStringExtra(SettingsActivity.EXTRA_QR_SCANNED_CONTENTS));
	}
}
