/*
 * Handles the result of an AccountManager auth-token request made for login. It reads the token,
 * account name and type from the result Bundle. Only when both the token and the account name are
 * non-empty does it report status 10 and start the token check on CloudClientUser. Cancellation
 * posts message 3 to the user's handler, while authenticator and I/O failures report status 2. In
 * those failure cases both values stay empty, so no check starts.
 */
package com.huawei.cloudplus.pay;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

class LoginTokenCallback2 implements AccountManagerCallback {

	final CloudClientUser user;

	LoginTokenCallback2(CloudClientUser user) {
		this.user = user;
	}

	@Override
	public void run(AccountManagerFuture acm) {
		// 用于保存authtoken,authAccount
		String authToken = "";
		String authAccount = "";
		try {
			final Bundle bundle = (Bundle) acm.getResult();
			// authtoken获取成功后会放入到bundle
			authToken = (String) bundle.get(AccountManager.KEY_AUTHTOKEN);
			authAccount = (String) bundle.get(AccountManager.KEY_ACCOUNT_NAME);
			String accountType = (String) bundle
					.get(AccountManager.KEY_ACCOUNT_TYPE);

			Log.e("CloudClient", "AuthTokenCallBack/authtoken = "
					+ (TextUtils.isEmpty(authToken) ? "empty" : "***")
					+ ", authAccount = " + authAccount + ", accountType = "
					+ accountType);
		} catch (OperationCanceledException e) {
			// 用户取消登录时通知调用方
			final Message msg = user.handler.obtainMessage(3);
			msg.obj = "OperationCanceledException";
			user.handler.sendMessage(msg);
			e.printStackTrace();
			Log.e("CloudClient", "OperationCanceledException / " + e.toString());
		} catch (AuthenticatorException e) {
			e.printStackTrace();
			Log.e("CloudClient", "AuthenticatorException / " + e.toString());
			user.sendStatus(2, "AuthenticatorException");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("CloudClient", "IOException / " + e.toString());
			user.sendStatus(2, "IOException");
		}
		if (!TextUtils.isEmpty(authAccount) && !TextUtils.isEmpty(authToken)) {
			Log.e("CloudClient", "AuthTokenCallBack ");
			user.sendStatus(10, "afterLogin");
			user.startTokenCheck(authToken, authAccount);
		}else {
			// Authenticator and IO failures were reported above as status 2.
			Log.e("CloudClient", "get no authAccount or authtoken, finish");
		}
	}
}
