/*
 * Stand-in for the social platform SDK's ActivityStack (the SDK is not served): it keeps the
 * activities the app pushes, so that the stand-in's dialogs show over the newest one.
 */
package com.mobage.android;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityStack {
	private static final ActivityStack sInstance = new ActivityStack();
	private final ArrayList<Activity> mActivities = new ArrayList<Activity>();

	public static ActivityStack getInstance() {
		return sInstance;
	}

	public void push(Activity activity) {
		mActivities.remove(activity);
		mActivities.add(activity);
	}

	/** The newest activity that is not finishing, or null. */
	Activity top() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			Activity activity = mActivities.get(i);
			if (!activity.isFinishing()) return activity;
			mActivities.remove(i);
		}
		return null;
	}
}
