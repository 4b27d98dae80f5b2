/*
 * Stand-in for the social platform SDK's push notifications (the SDK is not served). A push is a
 * broadcast of ACTION whose extras are the payload; RemoteNotificationReceiver hands it on.
 */
package com.mobage.android.social.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.mobage.android.Error;

import java.util.HashMap;

public class RemoteNotification {
	public static final String ACTION = "com.mobage.android.REMOTE_NOTIFICATION";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_COLLAPSE_KEY = "collapseKey";
	public static final String KEY_STYLE = "style";
	public static final String KEY_ICON_URL = "iconUrl";
	private static final String CHANNEL_ID = "remote_notification";

	public interface RemoteNotificationListener {
		void handleReceive(Context context, Intent intent);
	}

	public interface OnSetRemoteNotificationsEnabledComplete {
		void onSuccess();
		void onError(Error error);
	}

	static RemoteNotificationListener sListener = null;

	public static void setListener(RemoteNotificationListener listener) {
		sListener = listener;
	}

	public static void setRemoteNotificationsEnabled(boolean enabled, OnSetRemoteNotificationsEnabledComplete onComplete) {
		onComplete.onSuccess();
	}

	public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null || bundle.getString(KEY_MESSAGE) == null) return null;
		HashMap<String, String> extras = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			if (!key.equals(KEY_MESSAGE) && !key.equals(KEY_COLLAPSE_KEY) && !key.equals(KEY_STYLE) && !key.equals(KEY_ICON_URL)) {
				extras.put(key, String.valueOf(bundle.get(key)));
			}
		}
		return new RemoteNotificationPayload(bundle.getString(KEY_MESSAGE), bundle.getString(KEY_COLLAPSE_KEY),
				bundle.getString(KEY_STYLE), bundle.getString(KEY_ICON_URL), extras);
	}

	public static void displayStatusBarNotification(Context context, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
			.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
			.setContentText(intent.getStringExtra(KEY_MESSAGE))
			.setAutoCancel(true);
		// Tapping it opens the app with the payload.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (open != null) {
			open.putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(1, builder.build());
	}
}
