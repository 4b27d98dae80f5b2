/*
 * Stand-in for the social platform SDK's push receiver (the SDK is not served): hands each
 * pushed intent to the listener the app set.
 */
package com.mobage.android.social.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (RemoteNotification.sListener != null) {
			RemoteNotification.sListener.handleReceive(context, intent);
		}
	}
}
