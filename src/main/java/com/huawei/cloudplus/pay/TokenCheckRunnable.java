/*
 * Checks an auth token with the server on a background thread, using the device type, device ID
 * and serial number stored on the owning YeePayCloudClientUser and the activity's package name. A
 * returnCode of "0" posts status 1 with the caller's msg. Any other code invalidates the token for
 * type com.huawei.cloud, posts status 4 and sends what 1 to messageHandler so login continues.
 * Timeout, URL, I/O and JSON failures post status 2 and leave the token as it is.
 */
package com.huawei.cloudplus.pay;

import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

class TokenCheckRunnable implements Runnable {
	
	private final String authToken;
	
	final YeePayCloudClientUser user;
	
	private final String msg;
  
	TokenCheckRunnable(YeePayCloudClientUser user, String authToken, String msg) {
		this.user = user;
		this.authToken = authToken;
		this.msg = msg;
	}
	
	@Override
	public void run() {

		TradeServer server = new TradeServer();

		String result;
		
		try {
			JSONObject tokenJsonObject;

			Log.e("checkTocken", "CloudClientUser-checkTocken NOW star  serviceTokenAuth");
			// the token itself is kept out of the log
			Log.e("checkTocken", "authtoken= " + (this.authToken == null ? null : "***"));
			// These identifiers are read from the owning user when the task runs, not captured by
			// the constructor.
			Log.e("checkTocken", "deviceType= " + this.user.deviceType);
			Log.e("checkTocken", "deviceId= " + this.user.deviceId);
			Log.e("checkTocken", "serialNo= " + this.user.serialNo);
			Log.e("checkTocken", "getPackageName= " + this.user.activity.getPackageName());
			
			//请求服务端验证token是否有效
            result = server.serviceTokenAuth(this.authToken, this.user.deviceType,
            this.user.deviceId, this.user.activity.getPackageName(), this.user.serialNo, true);
			
			Log.e("checkTocken", "CloudClientUser-checkTocken = " + result);
			tokenJsonObject = new JSONObject(result);
			String resultCode = tokenJsonObject.getString("returnCode");
			// optString yields an empty string for a missing returnDesc, so only returnCode is
			// required here.
			String resultDesc = tokenJsonObject.optString("returnDesc");
			
			Log.e("YeePayCloudClientUser", "resultCode======= " + resultCode);
			Log.e("YeePayCloudClientUser", "resultDesc======= " + resultDesc);
			if (resultCode.equals("0")) {
				// A successful reply must also hold userName. If it is missing, a JSONException
				// posts status 2 instead of status 1.
				tokenJsonObject.getString("userName");
				this.user.postResult(1, msg);
			} else {
				// Invalidating the rejected token stops the account manager's cache from returning
				// it to the next token request.
				this.user.accountManager.invalidateAuthToken("com.huawei.cloud",
						this.authToken);
				Log.e("YeePayCloudClientUser", "checkTocken=======Token is error " + resultDesc);
				this.user.postResult(4,"Not Logging!");
				
				//让继续登陆
				Message localMessage = this.user.messageHandler
						.obtainMessage(1);
				this.user.messageHandler.sendMessage(localMessage);

			}
		} catch (TimeoutException e) {
			Log.e("YeePayCloudClientUser", "checkTocken======= " + e);
			e.printStackTrace();
			this.user.postResult(2, "TimeoutException");
		} catch (MalformedURLException e) {
			Log.e("YeePayCloudClientUser", "checkTocken======= " + e);
			e.printStackTrace();
			this.user.postResult(2, "MalformedURLException");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("YeePayCloudClientUser", "checkTocken======= " + e);
			this.user.postResult(2, "IOException");
		} catch (JSONException e) {
			Log.e("YeePayCloudClientUser", "checkTocken======= " + e);
			e.printStackTrace();
			// Unlike the other branches, the message here is "JSON", not the exception's class
			// name.
			this.user.postResult(2, "JSON");
		}
	}
}
