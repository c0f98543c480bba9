/*
 * Turns an incoming broadcast, usually a push message, into either an in-app alert or a status-bar
 * notification. onReceive chooses the path. If the screen is interactive and the application
 * reports a current Activity, the intent is re-sent locally under the application's
 * new-notification action. In every other case, createStatusNotification reads the JSON payload,
 * copies its fields into an intent for the start Activity, and setUpNotificationIntents builds and
 * posts the notification.
 */
package com.zenmeren.cointeractiveviewer.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class NotificationsReceiver extends BroadcastReceiver {

	/**
	 * Shared by every notification this receiver posts. On API 26+ it names the channel that is
	 * looked up, created if absent, and written into each built notification.
	 */
	public static String CHANNEL_ID = "default";

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = false;
		// isInteractive exists from API 20. Older devices fall back to the deprecated isScreenOn,
		// so both branches yield the same flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			isScreenOn = pm.isInteractive();
		} else {
			isScreenOn = pm.isScreenOn();
		}
		LogUtils.d("onReceive:"+intent.getAction());
		if (isScreenOn && COInteractiveViewerApplication.getInstance().getCurrentActivity()!=null) {
			// If the screen is on and we have at least one Activity visible
			LogUtils.d("showNotificationDialog");
			showNotificationDialog(context, intent);
		} else {
			// Both branches post a status notification, so any case that is not "screen on with a
			// current Activity" ends up there. Only the log text differs.
			if (COInteractiveViewerApplication.getInstance().isApplicationInForeground() && !isScreenOn) {
				LogUtils.d("sendBroadcastNotification from statusNotification");
				createStatusNotification(context, intent);
			} else {
				LogUtils.d("createStatusNotification");
				createStatusNotification(context, intent);
			}
		}
	}

	public void showNotificationDialog(Context context, Intent intent) {
		// The same intent is reused with only its action replaced, so local receivers listening
		// for that action get the original extras. LocalBroadcastManager keeps the broadcast
		// inside this process.
		intent.setAction(COInteractiveViewerApplication.getInstance().getNewNotificationIntentName());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@SuppressWarnings("deprecation")
	public void createStatusNotification(Context context, Intent intent) {
		if (intent!=null && intent.getExtras()!=null) {
			try {
				// Missing keys become empty strings. Any exception from reading the extra or
				// parsing the JSON is caught below, and then no notification is posted.
				JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
				//Propiedades de la push
				String type = json.has("tp") ? StringUtils.getStringNullSafe(json.getString("tp")) : "";
				String id = json.has("id") ? StringUtils.getStringNullSafe(json.getString("id")) : "";
				String title = json.has("t") ? StringUtils.getStringNullSafe(json.getString("t")) : "";
				String url = json.has("url") ? StringUtils.getStringNullSafe(json.getString("url")) : "";
				//Propiedades del sistema
				if (json.has("aps")) {
					JSONObject jsonAps = json.getJSONObject("aps");
					String message = jsonAps.has("alert") ? jsonAps.getString("alert") : null;

					Intent notificationIntent = new Intent(context, COInteractiveViewerApplication.getInstance().getStartActivityClass());
					if (message!=null) {
						notificationIntent.putExtra("EXTRA_NOTIFICATION_MESSAGE", message);
					}
					if (title!=null) {
						notificationIntent.putExtra("EXTRA_NOTIFICATION_TITLE", title);
					}
					notificationIntent.putExtra("EXTRA_NOTIFICATION_TYPE", type);
					// Only type "is" carries the id, and only type "u" carries the url. Any other
					// type sends just the type, title and message.
					if (type.equals("is")) {
						notificationIntent.putExtra("EXTRA_NOTIFICATION_ISSUE_ID", id);
					} else if (type.equals("u")) {
						notificationIntent.putExtra("EXTRA_NOTIFICATION_URL", url);
					}
					setUpNotificationIntents(context, notificationIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}

	private void setUpNotificationIntents(Context context, Intent notificationIntent) {
		Notification notification;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// CLEAR_TOP makes an existing instance of the start Activity come forward with the
		// activities above it removed, instead of stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The request code comes from the current time's hash, so PendingIntents made at different
		// moments stay separate. FLAG_UPDATE_CURRENT then cannot overwrite an earlier
		// notification's extras.
		PendingIntent activity = PendingIntent.getActivity(context, new Date().hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level

			NotificationChannel mChannel = notificationManager.getNotificationChannel(CHANNEL_ID);

			// The channel is created only on the first call. Later calls reuse it, and the high
			// importance is fixed when it is created.
			if (mChannel == null) {
				mChannel = new NotificationChannel(CHANNEL_ID, "Notifications", importance);

				notificationManager.createNotificationChannel(mChannel);
			}
			notification = new NotificationCompat.Builder(context)
					.setContentTitle(notificationIntent.getStringExtra("EXTRA_NOTIFICATION_TITLE"))
					.setContentText(notificationIntent.getStringExtra("EXTRA_NOTIFICATION_MESSAGE"))
					.setSmallIcon(R.drawable.icon)
					.setContentIntent(activity)
					.setDefaults(Notification.DEFAULT_ALL)
					.setAutoCancel(true)
					.build();

			// Force the channel id onto the built notification via reflection
			String id = notification.getChannelId();
			System.out.println(id);
			set(notification, "mChannelId", CHANNEL_ID);
			// The builder is given no channel id, so the reflective set writes CHANNEL_ID into the
			// field that getChannelId reads back here.
			id = notification.getChannelId();
			System.out.println(id);

		} else {

			// Before API 26 there are no channels, so the default notification sound is attached
			// to each notification directly.
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			notification = new Notification.Builder(context)
					.setContentTitle(notificationIntent.getStringExtra("EXTRA_NOTIFICATION_TITLE"))
					.setContentText(notificationIntent.getStringExtra("EXTRA_NOTIFICATION_MESSAGE"))
					.setSmallIcon(R.drawable.icon)
					.setContentIntent(activity)
					.setSound(soundUri)
					.setAutoCancel(true)
					.getNotification();

		}
		// The id is also time-derived, so each notification posted at a different millisecond gets
		// its own id rather than replacing the previous one.
		notificationManager.notify(new Date().hashCode(), notification);
	}

	/**
	 * Searches the object's class and then each superclass for a declared field with this name,
	 * and sets the first match. It returns false when no class in the chain declares the field.
	 * Any other reflective failure is rethrown as IllegalStateException.
	 */
	public static boolean set(Object object, String fieldName, Object fieldValue) {
		Class<?> clazz = object.getClass();
		while (clazz != null) {
			try {
				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				field.set(object, fieldValue);
				return true;
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}
}
