/*
 * Validates device identifiers and a sign key with the server through TradeServer.getDevelopSign
 * on a background thread, then reports to the owning YeePayCloudClientUser. A returnCode of "0"
 * sends what 2 to its messageHandler with the device ID, serial number and a device type read from
 * the activity. Any other code posts status 11. Network, timeout or JSON failures post status 2,
 * named after the exception.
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

class LoginAccountRunnable implements Runnable {
	
	private final String deviceId;
	private final String serialNo;
	private final String deviceType;
	private final String signKey;
	
	final YeePayCloudClientUser user;
	
	LoginAccountRunnable(YeePayCloudClientUser user, String deviceId, String serialNo, String deviceType, String signKey) {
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
			String serverResult = server.getDevelopSign(this.deviceId, this.serialNo,
					this.deviceType, this.signKey, true);
			
			Log.e("YeePayCloudClientUser", "getLoginAccount = " + serverResult);

			JSONObject jsonObjectResult = new JSONObject(serverResult);
			String resultCode = jsonObjectResult.getString("returnCode");
			// The value is discarded; the call only requires the key. A missing returnDesc throws
			// JSONException and posts status 2, even when returnCode is "0".
			jsonObjectResult.getString("returnDesc");

			// 若验证成功，将设备信息发送给messageHandler
			if (resultCode.equals("0")) {
				
				Message localMessage = this.user.messageHandler.obtainMessage(2);
				
				Bundle data = new Bundle();

				data.putString("deviceID", this.deviceId);
				data.putString("serialNo", this.serialNo);
				// The device type passed on comes from Util.getDeviceType on the activity, not
				// from the deviceType field, which is only sent to the server.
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
