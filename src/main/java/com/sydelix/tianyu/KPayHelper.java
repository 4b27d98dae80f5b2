/*
 * Starts the pay client through an implicit Intent and routes its result back to a listener.
 * startPay must run first, because it stores the listener that onActivityResult later reaches, and
 * the host activity must pass every result on to onActivityResult. doCheck stands apart: it
 * verifies a signature that the listener received.
 */
package com.sydelix.tianyu;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Hands an order to the pay client (another app on the device) and reads its answer. The pay
 * client answers RESULT_OK with "resultCode", "sig" and "orderId", or else "code" and "errMsg".
 */
public class KPayHelper {
	public static final String ACTION_PAY = "com.sydelix.tianyu.action.PAY";
	/**
	 * Any result carrying this code is claimed by onActivityResult, so the host must not use it
	 * for its own requests.
	 */
	public static final int REQUEST_CODE = 0x7a01;
	static final int CODE_NOT_INSTALLED = -1007;
	static final int CODE_CANCELLED = 1000;

	public interface IPaymentListener {
		void onSuccess(String resultCode, String sig, String orderId);

		void onFailed(int code, String errMsg);
	}

	private final Activity mActivity;
	/**
	 * Holds the listener from the last startPay only: a second startPay replaces it, and the
	 * earlier payment's result then goes to the newer listener.
	 */
	private IPaymentListener mListener = null;

	public KPayHelper(Activity activity) {
		mActivity = activity;
	}

	public void startPay(IPaymentListener listener, String productId, String price, String productName,
			String orderId, String notifyUrl) {
		mListener = listener;
		Intent intent = new Intent(ACTION_PAY);
		intent.putExtra("productId", productId);
		intent.putExtra("price", price);
		intent.putExtra("productName", productName);
		intent.putExtra("orderId", orderId);
		intent.putExtra("notifyUrl", notifyUrl);
		// resolveActivity is null when no app handles ACTION_PAY; the listener hears at once and
		// no activity starts.
		if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
			listener.onFailed(CODE_NOT_INSTALLED, "pay client not installed");
			return;
		}
		mActivity.startActivityForResult(intent, REQUEST_CODE);
	}

	/** Returns false for a request code that is not KPayHelper's. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) return false;
		// startPay never ran, so the result is still claimed but reported to nobody.
		if (mListener == null) return true;
		// A missing Intent counts as cancelled, whatever resultCode says.
		if (data == null) {
			mListener.onFailed(CODE_CANCELLED, "cancelled");
		} else if (resultCode == Activity.RESULT_OK) {
			mListener.onSuccess(data.getStringExtra("resultCode"), data.getStringExtra("sig"), data.getStringExtra("orderId"));
		} else {
			// A reply without "code" is reported as CODE_CANCELLED.
			mListener.onFailed(data.getIntExtra("code", CODE_CANCELLED), data.getStringExtra("errMsg"));
		}
		return true;
	}

	/**
	 * Verifies sig (Base64, SHA1 with RSA) over content with the pay provider's public key, the
	 * string resource "kpay_public_key" (Base64 X.509). Without the key every result is refused.
	 */
	public boolean doCheck(String content, String sig) {
		int keyId = mActivity.getResources().getIdentifier("kpay_public_key", "string", mActivity.getPackageName());
		if (keyId == 0 || sig == null) return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mActivity.getString(keyId), Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(key);
			signature.update(content.getBytes("UTF-8"));
			return signature.verify(Base64.decode(sig, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
