/*
 * Runs one payment as soon as it is created. It reads product ID, price, name, order ID and a
 * URL-encoded notify URL from the launching intent's extras and starts KPayHelper.startPay. A
 * success is accepted only when KPayHelper.doCheck validates the returned signature against
 * orderId;price;productId-without-hyphens;resultCode. Failures show a toast chosen by code, and
 * activity results go to KPayHelper, with a toast for any request code it does not handle.
 */
package com.sydelix.tianyu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.mobage.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TypayActivty extends Activity{

	private KPayHelper mKPayHelper;
	private String productId;
	private String price;
	private String productName;
	private String orderId;
	private String notifyUrl;
	private String onum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPayInfo();
		mKPayHelper = new KPayHelper(this);
		payment();
	}

	private void initPayInfo() {
		// The launching intent must carry these extras, since getExtras returns null when there
		// are none.
		Bundle bundle = getIntent().getExtras();
        productId = bundle.getString("productId");
        price = bundle.getString("price");
        productName = bundle.getString("productName");
        orderId = bundle.getString("ex");

        onum = bundle.getString("onum");

		String encoded = bundle.getString("notifyUrl");
		try {
			// Decoding turns %XX escapes and '+' into characters; for example "a%2Fb+c" becomes
			// "a/b c".
			notifyUrl = URLDecoder.decode(encoded, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			finish();
			return;
		}
	}

	private void payment() {
		MLog.i("jzf", "productId==" + productId
				+ " price=" + price
				+ " productName=" + productName
				+ " orderId=" + orderId
				+ " notifyUrl=" + notifyUrl);
		mKPayHelper.startPay(mPaymentListener, productId, price, productName, orderId, notifyUrl);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are routed only to KPayHelper. A false return means it did not recognize
		// requestCode, which is then shown in a long toast.
		boolean result = mKPayHelper.onActivityResult(requestCode, resultCode, data);
		if (!result) {
			Toast.makeText(this, "KPayHelper 未处理requestCode：" + requestCode, Toast.LENGTH_LONG).show();
		}
	}

	private KPayHelper.IPaymentListener mPaymentListener = new KPayHelper.IPaymentListener() {
        @Override
        public void onSuccess(String resultCode, String sig, String orderId) {
            // Example: productId "a-b-1", price "6", callback orderId "o9" and resultCode "0" give
            // "o9;6;ab1;0" to check against sig. orderId here is the callback's parameter, not the
            // field read from the intent.
            String xProductId = productId.replaceAll("-", "");
            String content = new StringBuilder(String.valueOf(orderId)).append(';').append(price)
                    .append(';').append(xProductId).append(';').append(resultCode).toString();
            if (mKPayHelper.doCheck(content, sig)) {
                Toast.makeText(TypayActivty.this, "支付成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(TypayActivty.this, "支付可能被伪造，验证失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        public void onFailed(int code, String errMsg) {
            // Codes -1007 (client not installed) and -1004 (upgrading) keep the activity open;
            // every other code finishes it, including 1000 for a user cancel.
            switch (code) {
                case -1002:
                    Toast.makeText(TypayActivty.this, "支付失败", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case -1003:
                    Toast.makeText(TypayActivty.this, "余额不足", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case -1007:
                    Toast.makeText(TypayActivty.this, "未安装天语通客户端，请下载", Toast.LENGTH_SHORT).show();
                    break;
                case -1004:
                    Toast.makeText(TypayActivty.this, "升级中", Toast.LENGTH_SHORT).show();
                    break;
                case 1000:
                    Toast.makeText(TypayActivty.this, "用户取消", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    Toast.makeText(TypayActivty.this, "未知错误：" + code + "_" + errMsg, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
	};
}
