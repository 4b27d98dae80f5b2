/*
 * Binds to the main looper and overrides nothing, so only Runnables posted to it do any work, and
 * they always run on the main thread.
 */
package com.huawei.cloudplus.pay;

import android.os.Handler;
import android.os.Looper;

/** The main-thread Handler on which YeePayCloudClientUser's interactive login delivers its callback. */
class AuthFeatureCallback extends Handler {
	final YeePayCloudClientUser user;

	AuthFeatureCallback(YeePayCloudClientUser user) {
		super(Looper.getMainLooper());
		this.user = user;
	}
}
