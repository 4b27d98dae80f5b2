/*
 * Background job that sends the device id, serial number, device type and sign key to
 * TradeServer.getDevelopSign and parses the reply as JSON. A returnCode of "0" posts message 2 to
 * the user's loginHandler with the device details in a Bundle. Any other code reports status 11,
 * and every caught protocol, JSON, I/O or timeout failure reports status 2 with the exception
 * name. The constructor only stores its arguments, so all network work happens in run on whichever
 * thread executes it.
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
class LoginAccountTask implements Runnable {

	final CloudClientUser user;

	private final String deviceId;

	private final String serialNo;

	private final String signKey;
	private final String deviceType;

	LoginAccountTask(CloudClientUser user, String deviceId, String serialNo,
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
			Log.e("CloudClientUser", "getLoginAccount = " + result);

			JSONObject json = new JSONObject(result);
			String resultCode = json.getString("returnCode");
			// 缺少returnDesc时抛出JSONException
			json.getString("returnDesc");
			if (resultCode.equals("0")) {
				Message message = user.loginHandler.obtainMessage(2);
				Bundle bd = new Bundle();
				bd.putString("deviceID", deviceId);
				bd.putString("serialNo", serialNo);
				// The bundle takes its device type from Util.getDeviceType, not from the
				// deviceType field that was sent to the server.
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
