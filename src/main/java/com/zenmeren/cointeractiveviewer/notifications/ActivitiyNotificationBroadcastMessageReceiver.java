/*
 * Parses the push payload from the intent's "com.parse.Data" JSON extra and hands the dialog to
 * NotificationHelper on the handler's thread. The activity and handler are fixed at construction
 * and used for every broadcast this receiver gets.
 */
package com.zenmeren.cointeractiveviewer.notifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zenmeren.commons.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the push that NotificationsReceiver re-sends locally while a screen is current, and
 * shows its dialog in that screen.
 */
public class ActivitiyNotificationBroadcastMessageReceiver extends BroadcastReceiver {

	private Activity activity;
	private Handler handler;

	public ActivitiyNotificationBroadcastMessageReceiver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
			JSONObject aps = json.optJSONObject("aps");
			// optString gives a non-null value even for missing keys, so only message can be null.
			final String type = json.optString("tp");
			final String issueCloudId = json.optString("id");
			final String title = json.optString("t");
			final String url = json.optString("url");
			// The message is null when there is no aps object or it has no alert.
			final String message = aps != null ? aps.optString("alert", null) : null;

			// The dialog is built inside the posted Runnable, on the handler's thread, not in
			// onReceive.
			handler.post(new Runnable() {
				@Override
				public void run() {
					NotificationHelper.showNotificationDialog(activity, type, message, issueCloudId, title, url);
				}
			});
		} catch (JSONException e) {
			// Malformed JSON is only logged, and no dialog appears.
			LogUtils.e(e);
		}
	}
}
