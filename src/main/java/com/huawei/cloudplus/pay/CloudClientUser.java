/*
 * Drives a cloud-account login for an activity. checkAccountInfo stores the device identifiers,
 * then asks the account manager for a token of the first account of type com.huawei.cloud. With no
 * such account, it reports status 4 and starts an interactive token request instead. Results come
 * back through callback objects, while token checks, login and account-switch requests each run on
 * a new thread through task classes given this instance. Status and user info reach the caller as
 * messages on the handler passed to the constructor, and are dropped while BaseHelper.isCancel is
 * set.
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

public class CloudClientUser {
	public static final String TAG = "CloudClient";

	private boolean cancelled = false;

	Handler loginHandler = new LoginHandler(this);

	Activity activity;

	Context context;

	String deviceId;
	String serialNo;
	String deviceType;

	boolean loggedIn = false;

	Handler handler;

	AccountManager accountManager;

	public CloudClientUser(Activity activity, Handler handler) {
		this.context = activity.getBaseContext();
		this.activity = activity;
		this.accountManager = AccountManager.get(context);
		this.handler = handler;
	}

	/*
	 * 封装消息发送的方法
	 */
	void sendStatus(int status, String msg) {
		// While BaseHelper.isCancel is true the status is silently dropped, so the caller's
		// handler sees nothing.
		if (!BaseHelper.isCancel) {
			Message message = this.handler.obtainMessage(status);
			message.obj = msg;
			this.handler.sendMessage(message);
		}
	}

	/*
	 * 发送用户信息
	 */
	void sendUserInfo(int status, String[] res) {
		// res needs at least two elements: index 0 becomes userName and index 1 becomes userId,
		// and a shorter array throws.
		if (!BaseHelper.isCancel) {
			Message message = this.handler.obtainMessage(status);
			Bundle data = new Bundle();
			data.putString("userName", res[0]);
			data.putString("userId", res[1]);
			message.setData(data);
			this.handler.sendMessage(message);
		}
	}

	/*
	 * 开启一个新线程检查用户token是否有效
	 */
	void startTokenCheck(String token, String msg) {
		Thread mTransactionThread = new Thread(new TokenCheckTask(this,
				token, msg));
		mTransactionThread.start();
	}


	protected void checkAccountInfo(String deviceId, String serialNo,
			String deviceType) {
		Log.d(TAG, "getAccountInfo() start");

		this.deviceId = deviceId;
		this.serialNo = serialNo;
		this.deviceType = deviceType;

		// The identifiers are stored before the account lookup, so they are in place before either
		// token path starts.
		Account[] accs = accountManager.getAccountsByType("com.huawei.cloud");
		Log.d(TAG, "accs.length= " + accs.length);
		if (accs.length == 0) {
			sendStatus(4, "Not Logging!");
			getAuthToken();
		} else {
			// Only the first matching account is used. notifyAuthFailure is false, so no
			// notification is raised on failure. The callback runs on a Handler created here, so
			// the calling thread needs a Looper.
			accountManager.getAuthToken(accs[0],
					activity.getPackageName(), false,
					new AuthTokenCallback(this), new Handler());
		}
	}

	/*获取华为用户Token*/
	public void getAuthToken() {
		Bundle options = new Bundle();
		options.putBoolean("popLogin", true);// 是否弹出登录页面

		AuthHandler mHandler = new AuthHandler(this);

		// The same options bundle serves as both the add-account and the get-token options. Any
		// exception is only logged, so the caller gets no status message for it.
		try {
			// 获取登录之后的用户信息
			accountManager.getAuthTokenByFeatures("com.huawei.cloud",
					activity.getPackageName(), null,activity, options, options,
					new LoginTokenCallback2(this), mHandler);
		} catch (Exception e) {
			Log.e("getAuthToken", "========================================== "
					+ e);
		}
	}

	public void getLoginAccount(String deviceId, String serialNo,
			String deviceType, String signKey) {
		Thread loginThread = new Thread(new LoginAccountTask(this, deviceId,
				serialNo, deviceType, signKey));
		loginThread.start();
	}

	public void getSwitchAccount(String deviceId, String serialNo,
			String deviceType, String signKey) {
		Thread switchThread = new Thread(new SwitchAccountTask(this, deviceId,
				serialNo, deviceType, signKey));
		switchThread.start();
	}

}
