/*
 * Bound to the main looper and overriding nothing, it runs only the Runnables posted to it, always
 * on the main thread.
 */
package com.huawei.cloudplus.pay;

import android.os.Handler;
import android.os.Looper;

/** The main-thread Handler on which CloudClientUser's interactive login delivers its callback. */
class AuthHandler extends Handler {
	final CloudClientUser user;

	AuthHandler(CloudClientUser user) {
		super(Looper.getMainLooper());
		this.user = user;
	}
}
