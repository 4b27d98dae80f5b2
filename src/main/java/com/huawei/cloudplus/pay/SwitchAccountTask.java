/*
 * Background job that sends the device id, serial number, device type and sign key to
 * TradeServer.getDevelopSign and parses the JSON reply. When returnCode equals "0", it posts
 * message 3 to the user's loginHandler with the device details in a Bundle. Any other code reports
 * status 11, and caught protocol, JSON, I/O or timeout failures report status 2. Apart from
 * message code 3 in place of 2, the flow matches LoginAccountTask.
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

// 实现Runnable接口，运行线程
class SwitchAccountTask implements Runnable {

	final CloudClientUser user;

	private final String deviceId;

	private final String serialNo;

	private final String signKey;
	private final String deviceType;

	SwitchAccountTask(CloudClientUser user, String deviceId, String serialNo,
			String deviceType, String signKey) {
		this.user = user;
		this.deviceId = deviceId;
		this.serialNo = serialNo;
		this.deviceType = deviceType;
		this.signKey = signKey;
	}

	@Override
	public void run() {
		String result = "";
		TradeServer tradeServer = new TradeServer();
		try {
			result = tradeServer.getDevelopSign(deviceId, serialNo, deviceType,
					signKey, false);
			Log.e("CloudClientUser", "getSwitchAccount = " + result);

			JSONObject json = new JSONObject(result);
			String resultCode = json.getString("returnCode");
			// 缺少returnDesc时抛出JSONException
			json.getString("returnDesc");
			if (resultCode.equals("0")) {
				Message message = user.loginHandler.obtainMessage(3);
				Bundle bd = new Bundle();
				bd.putString("deviceID", deviceId);
				bd.putString("serialNo", serialNo);
				// The device type in the bundle is read again through Util.getDeviceType instead
				// of reusing the deviceType field passed to the server.
				bd.putString("deviceType", Util.getDeviceType(user.activity));
				message.setData(bd);
				user.loginHandler.sendMessage(message);
			} else {
				user.sendStatus(11, "Check fail");
			}
		} catch (ClientProtocolException e) {
			user.sendStatus(2, "ClientProtocolException");
			e.printStackTrace();
		} catch (JSONException e) {
			user.sendStatus(2, "JSONException");
			e.printStackTrace();
		} catch (IOException e) {
			user.sendStatus(2, "IOException");
			e.printStackTrace();
		} catch (TimeoutException e) {
			user.sendStatus(2, "TimeoutException");
			e.printStackTrace();
		}

	}
}
