/*
 * Posts this device's Android id and name as a form to the given URL on a new thread. The result
 * is reported to the listener from that same thread.
 */
package com.zenmeren.cointeractiveviewer.webservice.adddevice;

import android.os.Build;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.utils.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Links this device (its id and name) to the account behind a scanned add-device URL.
 */
public class AddDeviceService {

	public void addDevice(final String url, final IAddDeviceResultListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String name = COInteractiveViewerApplicationCache.getInstance().getDeviceName();
					String form = "deviceId=" + URLEncoder.encode(COInteractiveViewerApplication.getInstance().getAndroidId(), "UTF-8")
							+ "&name=" + URLEncoder.encode(name != null ? name : Build.MODEL, "UTF-8");
					// Only a 200 counts as success; the reply body is not used, so it goes into a
					// throwaway builder.
					if (NetworkUtils.request(url, form, new StringBuilder()) == HttpURLConnection.HTTP_OK) {
						listener.deviceAdded();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached both on a non-200 status and after an exception, so every request ends
				// in exactly one listener call.
				listener.errorAddingDevice();
			}
		}.start();
	}
}
