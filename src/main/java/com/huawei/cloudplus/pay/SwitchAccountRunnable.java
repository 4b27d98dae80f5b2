/*
 * Validates device identifiers and a sign key with the server through TradeServer.getDevelopSign
 * on a background thread for an account switch, then reports to the owning YeePayCloudClientUser.
 * On a returnCode of "0" it sends what 3 on messageHandler, carrying the device ID, serial number
 * and a device type read from the activity. Any other code posts status 11. Network, timeout and
 * JSON failures post status 2, named after the exception.
 */
package com.huawei.cloudplus.pay;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

class SwitchAccountRunnable implements Runnable {

	private final String deviceId;
	private final String serialNo;
	private final String deviceType;
	private final String signKey;

	final YeePayCloudClientUser user;

	SwitchAccountRunnable(YeePayCloudClientUser user,
			String deviceId, String serialNo, String deviceType,
			String signKey) {
		this.user = user;
		this.deviceId = deviceId;
		this.serialNo = serialNo;
		this.deviceType = deviceType;
		this.signKey = signKey;
	}

	@Override
	public void run() {
		TradeServer server = new TradeServer();

		try {
			String serverResult = server.getDevelopSign(this.deviceId,
					this.serialNo, this.deviceType, this.signKey, true);
			Log.e("YeePayCloudClientUser", "getSwitchAccount = " + serverResult);

			JSONObject jsonObjectResult = new JSONObject(serverResult);
			String resultCode = jsonObjectResult.getString("returnCode");
			// The value is unused; a missing returnDesc still throws JSONException and posts
			// status 2, even on returnCode "0".
			jsonObjectResult.getString("returnDesc");

			// 若验证成功，将设备信息发送给messageHandler
			if (resultCode.equals("0")) {
				
				Message localMessage = this.user.messageHandler.obtainMessage(3);
				Bundle data = new Bundle();
				data.putString("deviceID", this.deviceId);
				data.putString("serialNo", this.serialNo);
				// The device type sent on is read from the activity through Util.getDeviceType;
				// the deviceType field only goes to the server.
				data.putString("deviceType",Util.getDeviceType(this.user.activity));
				localMessage.setData(data);
				this.user.messageHandler.sendMessage(localMessage);
			} else {
				this.user.postResult(11, "Check fail");
			}

		} catch (ClientProtocolException e) {
			this.user.postResult(2, "ClientProtocolException");
			e.printStackTrace();
		} catch (JSONException e) {
			this.user.postResult(2, "JSONException");
			e.printStackTrace();
		} catch (IOException e) {
			this.user.postResult(2, "IOException");
			e.printStackTrace();
		} catch (TimeoutException e) {
			this.user.postResult(2, "TimeoutException");
			e.printStackTrace();
		}
	}
}
