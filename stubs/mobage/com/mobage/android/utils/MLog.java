/*
 * Stand-in for the social platform SDK's log helper (the SDK is not served).
 */
package com.mobage.android.utils;

import android.util.Log;

public class MLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
