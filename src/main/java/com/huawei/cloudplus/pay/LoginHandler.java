/*
 * Turns message codes into calls on CloudClientUser, on the main thread: code 2 checks the
 * account, code 3 stores the device fields and then asks for a token, and code 1 asks for a token
 * again. Other codes are ignored.
 */
package com.huawei.cloudplus.pay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Carries CloudClientUser's login on, on the main thread. */
class LoginHandler extends Handler {
	final CloudClientUser user;

	LoginHandler(CloudClientUser user) {
		super(Looper.getMainLooper());
		this.user = user;
	}

	@Override
	public void handleMessage(Message msg) {
		// The Bundle keys are spelled deviceID, unlike the field deviceId, so a sender must use
		// that spelling or getString returns null.
		Bundle data = msg.getData();
		switch (msg.what) {
		case 2: // signature accepted for a login
			user.checkAccountInfo(data.getString("deviceID"), data.getString("serialNo"), data.getString("deviceType"));
			break;
		case 3: // signature accepted for an account switch: another account is chosen
			user.deviceId = data.getString("deviceID");
			user.serialNo = data.getString("serialNo");
			user.deviceType = data.getString("deviceType");
			user.getAuthToken();
			break;
		case 1: // the token was rejected
			user.getAuthToken();
			break;
		}
	}
}
