/*
 * Handles the result of an account-manager token request made after login. It reads the token,
 * account name and type from the result bundle and reports cancellation or failure to the owning
 * YeePayCloudClientUser. A token and account that are both present are handed on to that user's
 * token check.
 */
package com.huawei.cloudplus.pay;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

class AfterLoginTokenCallback implements AccountManagerCallback {
	final YeePayCloudClientUser user;

	AfterLoginTokenCallback(YeePayCloudClientUser user) {
		this.user = user;
	}

	@Override
	public void run(AccountManagerFuture future) {
		
		
		// Both start as empty strings. If getResult throws, they stay empty and the check below
		// ends the flow with only a log line.
		String authToken = "";
		String loginAccount = "";
		try {
			
			Bundle bundle = (Bundle) future.getResult();
			authToken = (String) bundle.get("authtoken");
			loginAccount = (String) bundle.get("authAccount");
									
			String accountType=(String)bundle.get("accountType");
			// Only whether the token is null is logged, never its value.
			Log.e("YeePayCloudClientUser","AuthTokenCallBack/authtoken = " + (authToken == null ? null : "***") + ", " + "authAccount = "+ loginAccount +", "+"accountType = "+ accountType);
		} catch (OperationCanceledException e) {
			
			// Cancellation goes straight to callbackHandler as what 3. The two other failure
			// branches instead go through postResult with status 2.
			Message localMessage = this.user.callbackHandler.obtainMessage(3);
			localMessage.obj = "OperationCanceledException";
			this.user.callbackHandler.sendMessage(localMessage);
			
			e.printStackTrace();
			Log.e("YeePayCloudClientUser", "OperationCanceledException / " + e.toString());
		} catch (AuthenticatorException e) {
			e.printStackTrace();
			Log.e("YeePayCloudClientUser", "AuthenticatorException / " + e.toString());
			this.user.postResult(2, "AuthenticatorException");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("YeePayCloudClientUser", "IOException / " + e.toString());
			this.user.postResult(2, "IOException");
		}
		// Proceeds only when both account name and token are non-empty, and status 10 is posted
		// before the token check begins. Otherwise only a log line follows.
		if (!TextUtils.isEmpty(loginAccount)&&!TextUtils.isEmpty(authToken)) {
			Log.e("YeePayCloudClientUser", "AuthTokenCallBack " );
			this.user.postResult(10, "afterLogin");
			this.user.checkToken(authToken,loginAccount);
		}else {
			Log.e("YeePayCloudClientUser", "get no authAccount or authtoken, finish");
		}
	}
}
