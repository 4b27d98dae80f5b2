/*
 * Receives the result of an account-manager token request and logs whether a token is present,
 * along with the account, type, userId and siteId. It then passes the token and account name to
 * the owning user's checkToken. Only cancellation is reported, as status 3; authenticator and I/O
 * failures are only logged.
 */
package com.huawei.cloudplus.pay;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

class LoginTokenCallback implements AccountManagerCallback {
	final YeePayCloudClientUser user;
	
	LoginTokenCallback(YeePayCloudClientUser user) {
		this.user = user;
	}
	
	@Override
	public void run(AccountManagerFuture future) {
		// These default to null. After any caught exception, checkToken receives null for both,
		// since nothing here tests for empty values.
		String authToken = null;
		String loginAccount = null;
		String accountType = null;
		try {
			
			//加载用户信息
			Bundle bundle = (Bundle) future.getResult();
			authToken = (String) bundle.get("authtoken");
			loginAccount = (String) bundle.get("authAccount");
			
			accountType=(String)bundle.get("accountType");
			
			
			//用户的ID，登录那个人的id
			String userId = bundle.getString("userId");
			// siteId falls back to 0 when the bundle lacks it.
			int siteId = bundle.getInt("siteId",0);
			Log.d("YeePayCloudClientUser","AuthTokenCallBack/authtoken = " + (authToken == null ? null : "***") + ", " + "authAccount = "+ loginAccount +", "+"accountType = "+ accountType);
			Log.e("YeePayCloudClientUser","userId = "+ userId + ", siteId = "+ siteId);
		} catch (OperationCanceledException e) {
			this.user.postResult(3, "OperationCanceledException");
			e.printStackTrace();
			Log.e("YeePayCloudClientUser", "OperationCanceledException / "+e.toString());
		} catch (AuthenticatorException e) {
			e.printStackTrace();
			Log.e("YeePayCloudClientUser", "AuthenticatorException / "+e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("YeePayCloudClientUser", "IOException / "+e.toString());
		}
		// Runs after the try block whatever happened, including after a cancellation that has
		// already posted status 3.
		this.user.checkToken(authToken, loginAccount);
	}
	
	
}
