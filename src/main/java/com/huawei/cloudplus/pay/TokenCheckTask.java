/*
 * Validates a service token on a background thread. It sends the token with the owner's device
 * type, device id, package name and serial number to TradeServer.serviceTokenAuth and parses the
 * JSON reply. On returnCode "0", the stored account and the reply's userName go to sendUserInfo
 * with code 1. Otherwise the token is invalidated in AccountManager, status 4 is reported and
 * message 1 is posted to loginHandler.
 */
package com.huawei.cloudplus.pay;

import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

// 实现Runnable接口，运行线程
class TokenCheckTask implements Runnable {

	final CloudClientUser user;

	private final String token;

	private final String account;

	TokenCheckTask(CloudClientUser user, String token, String account) {
		this.user = user;
		this.token = token;
		this.account = account;
	}

	@Override
	public void run() {
		String result = "";
		TradeServer tradeServer = new TradeServer();
		try {
			result = tradeServer.serviceTokenAuth(this.token,
					this.user.deviceType, this.user.deviceId,
					this.user.activity.getPackageName(), this.user.serialNo,
					false);
			Log.e("checkTocken", "CloudClientUser-checkTocken = " + result);

			JSONObject json = new JSONObject(result);
			String resultCode = json.getString("returnCode");
			String resultMsg = json.optString("returnDesc");
			Log.e("CloudClient", "resultCode======= " + resultCode);
			if (resultCode.equals("0")) {
				String userName = json.getString("userName");
				String[] userInfo = { this.account, userName };
				user.sendUserInfo(1, userInfo);
			} else {
				// Invalidating removes the rejected token from the AccountManager cache, so a
				// later token request for this account type will not return it again.
				user.accountManager.invalidateAuthToken(
						"com.huawei.cloud", this.token);
				Log.e("CloudClient", "checkTocken=======Token is error "
						+ resultMsg);
				user.sendStatus(4, "Not Logging!");
				Message message = user.loginHandler.obtainMessage(1);
				user.loginHandler.sendMessage(message);
			}
		} catch (TimeoutException e) {
			Log.e("CloudClient", "checkTocken======= " + e);
			e.printStackTrace();
			user.sendStatus(2, "TimeoutException");
		} catch (MalformedURLException e) {
			// This catch must stay above the IOException one, because MalformedURLException is its
			// subclass and the reverse order would not compile.
			Log.e("CloudClient", "checkTocken======= " + e);
			e.printStackTrace();
			user.sendStatus(2, "MalformedURLException");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("CloudClient", "checkTocken======= " + e);
			user.sendStatus(2, "IOException");
		} catch (JSONException e) {
			Log.e("CloudClient", "checkTocken======= " + e);
			e.printStackTrace();
			user.sendStatus(2, "JSON");
		}
	}
}
