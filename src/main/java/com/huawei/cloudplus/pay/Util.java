/*
 * One static helper; the Activity serves only to reach TelephonyManager, and String.valueOf turns
 * the int into text, so PHONE_TYPE_GSM (1) gives "1".
 */
package com.huawei.cloudplus.pay;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

class Util {
	/** The device's phone type (TelephonyManager.PHONE_TYPE_*), as text. */
	static String getDeviceType(Activity activity) {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		return String.valueOf(tm.getPhoneType());
	}
}
