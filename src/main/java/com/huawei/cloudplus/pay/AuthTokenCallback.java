/*
 * Handles the result of an asynchronous AccountManager auth-token request. It reads the token,
 * account name and type, plus extra userId and siteId values, from the result Bundle and logs them
 * with the token masked. It then hands the token and account to the owning CloudClientUser's
 * startTokenCheck. A cancelled request is first reported through sendStatus with code 3.
 */
package com.huawei.cloudplus.pay;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

//获取AuthToken方式
class AuthTokenCallback implements AccountManagerCallback {

	final CloudClientUser user;

	AuthTokenCallback(CloudClientUser user) {
		this.user = user;
	}

	@Override
	public void run(AccountManagerFuture acm) {
		// 用于保存authtoken,authAccount
		String authToken = null;
		String authAccount = null;
		try {
			Bundle bundle = (Bundle) acm.getResult();
			// authtoken获取成功后会放入到bundle
			authToken = (String) bundle.get(AccountManager.KEY_AUTHTOKEN);
			authAccount = (String) bundle.get(AccountManager.KEY_ACCOUNT_NAME);
			String accountType = (String) bundle
					.get(AccountManager.KEY_ACCOUNT_TYPE);
			String userId = bundle.getString("userId");
			// Defaults to 0 when the bundle carries no siteId entry.
			int siteId = bundle.getInt("siteId", 0);
			Log.d("CloudClient", "AuthTokenCallBack/authtoken = "
					+ (authToken == null ? "null" : "***") + ", authAccount = " + authAccount
					+ ", accountType = " + accountType);
			Log.e("CloudClient", "userId = "
					+ userId + ", siteId = " + siteId);
		}catch (OperationCanceledException e) {
			// 用户取消登录时通知调用方
			user.sendStatus(3, "OperationCanceledException");
			e.printStackTrace();
			Log.e("CloudClient", "OperationCanceledException / " + e.toString());
		} catch (AuthenticatorException e) {
			e.printStackTrace();
			Log.e("CloudClient", "AuthenticatorException / " + e.toString());
		} catch (IOException e) {
            e.printStackTrace();
            Log.e("CloudClient", "IOException / " + e.toString());
        }
		// This runs after every path, including each caught exception. When getResult threw,
		// startTokenCheck receives null for both values, since they keep their starting nulls.
		user.startTokenCheck(authToken, authAccount);
	}
}
