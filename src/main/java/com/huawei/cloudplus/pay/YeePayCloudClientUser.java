/*
 * Ties an Activity and a caller Handler to the device's AccountManager and starts login-related
 * work. Token checks, login-account requests and switch-account requests each run on a newly
 * created Thread, while auth-token lookups go through AccountManager callbacks. Results reach the
 * caller through postResult, which sends a Message whose what is the status code and whose obj is
 * the text. checkAccountInfo stores the device details in fields before requesting a token, so
 * later steps can read them.
 */
package com.huawei.cloudplus.pay;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class YeePayCloudClientUser {
	public static final String TAG = "YeePayCloudClientUser";
	Context context;
	Activity activity;
	AccountManager accountManager;
	/**
	 * The field is static, so each constructor call overwrites the value shared by all instances;
	 * a null argument is stored as an empty string.
	 */
	public static String env;
	String deviceId;
	String deviceType;
	String serialNo;
	boolean busy = false;
	private boolean tokenRequested = false;

	Handler callbackHandler;

	Handler messageHandler = new UiMessageHandler(this);

	public YeePayCloudClientUser(Activity activity, Handler callbackHandler,
			String env) {
		this.context = activity.getBaseContext();
		this.activity = activity;
		YeePayCloudClientUser.env = env == null ? "" : env;
		this.callbackHandler = callbackHandler;
		accountManager = AccountManager.get(this.context);
	}

	void postResult(int status, String msg) {
		Message callbackMessage = this.callbackHandler.obtainMessage(status);
		callbackMessage.obj = msg;
		this.callbackHandler.sendMessage(callbackMessage);
	}

	void checkToken(String token, String account) {
		Runnable r = new TokenCheckRunnable(this, token, account);
		Thread workThread = new Thread(r);
		workThread.start();
	}

	protected void checkAccountInfo(String deviceId, String serialNo,
			String deviceType) {
		Log.d(TAG, "getAccountInfo() start");

		this.deviceId = deviceId;
		this.serialNo = serialNo;
		this.deviceType = deviceType;
		Account[] accs = accountManager.getAccountsByType("com.huawei.cloud");
		Log.d(TAG, "accs.length= " + accs.length);
		// With no account of this type, status 4 is posted and the interactive
		// getAuthTokenByFeatures flow begins. Otherwise only the first listed account is used,
		// with notifyAuthFailure set to false.
		if (accs.length == 0) {
			this.postResult(4, "Not Logging!");
			this.getAuthToken();
		} else {
			accountManager.getAuthToken(accs[0],
					activity.getPackageName(), false,
					new LoginTokenCallback(this), new Handler());
		}
	}

	public void getLoginAccount(String deviceId, String serialNo,
			String deviceType, String signKey) {
		Runnable task = new LoginAccountRunnable(this, deviceId, serialNo,
				deviceType, signKey);
		Thread workThread = new Thread(task);
		workThread.start();

	}

	public void getSwitchAccount(String deviceId, String serialNo,
			String deviceType, String signKey) {
		Runnable task = new SwitchAccountRunnable(this, deviceId, serialNo,
				deviceType, signKey);
		Thread workThread = new Thread(task);
		workThread.start();

	}

	public void getAuthToken() {
		Bundle options = new Bundle();
		// The same Bundle is passed as both the add-account options and the get-auth-token
		// options.
		options.putBoolean("popLogin", true);
		AuthFeatureCallback authFeatureCallback = new AuthFeatureCallback(this);

		try {
			accountManager.getAuthTokenByFeatures("com.huawei.cloud",
					activity.getPackageName(), null, activity, options, options,
					new AfterLoginTokenCallback(this), authFeatureCallback);
		} catch (Exception e) {
			Log.e("getAuthToken", "========================================== "
					+ e);
		}
	}
}
