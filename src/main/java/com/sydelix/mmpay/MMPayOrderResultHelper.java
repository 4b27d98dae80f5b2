/*
 * Notifies the payment server that an order is paid and reports the outcome to a caller's Handler.
 * doMMPay starts a NetTask, whose constructor sends what 10005. In the background it posts form
 * fields str and sig, built from the order ID, with the site's WebView cookie, then extracts the
 * reply's "result" field. Back on the main thread, a result of "1" sends 10004. Anything else
 * sends 10006, including null from an empty reply, bad JSON or a network failure.
 */
package com.sydelix.mmpay;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MMPayOrderResultHelper {
    static final String TAG = "MMPayHelper";
    /**
     * Both timeouts are in milliseconds, so connecting and each socket read wait at most 10
     * seconds.
     */
    static final int CONNECTION_TIMEOUT_MSEC = 10000;
    static final int SOCKET_TIMEOUT_MSEC = 10000;
    String orderId;
    Activity mActivity;
    Handler mHandler;

    public MMPayOrderResultHelper(Activity activity, Handler handler, String orderid) {
        this.orderId = orderid;
        this.mActivity = activity;
        this.mHandler = handler;
    }

    /**
     * Each call builds a new task, since an AsyncTask instance can execute only once. The ""
     * argument is not read by doInBackground.
     */
    public void doMMPay() {
    	NetTask task = new NetTask();
        task.execute("");
    }

    public String buildStrParameters() {
        StringBuffer sb = new StringBuffer();
        sb.append("Order_id=").append(orderId);
        // device_id is always the literal "16", so for order 42 the string is
        // "Order_id=42&device_id=16".
        sb.append("&device_id=").append("16");
        String str=sb.toString();
        Log.d(TAG, "str--"+str);
        return str;
    }
    
    public String[] getStr(){
    	// str is the parameter string passed through Utility.buildBase64, and sig is
    	// Utility.buildMD5 of that encoded str, not of the raw parameters.
    	String str= Utility.buildBase64(buildStrParameters());
    	String sig= Utility.buildMD5(str);
    	return new String[]{ str, sig };
    }

    public String notifyServer(String url) {
    	
    	String result="";
    	try {
            // Setup the Http Post object
    		HttpParams httpParameters = new BasicHttpParams();
    		// Redirects are not followed, so a redirect reply's body is returned as is.
    		httpParameters.setBooleanParameter("http.protocol.handle-redirects", false);
    		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MSEC);
    		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_MSEC);
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpPost method = new HttpPost(url);
            // Sends the cookie that the WebView cookie store holds for the site, so the request
            // carries the same session as pages loaded there.
            String cookie = CookieManager.getInstance().getCookie("https://mobage.cn");
            method.setHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
            method.setHeader("Cookie", cookie);
    		Log.d(TAG, "User-Agent:" + "Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
            // the cookie carries the session, so only its presence is logged
            Log.d(TAG, "Cookie:" + (cookie == null ? null : "***"));

            // Build the NameValuePair list of name-value pair parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            String[] str = getStr();
            params.add(new BasicNameValuePair("str", str[0]));
            params.add(new BasicNameValuePair("sig", str[1]));
            

            // Add the parameter list to the method
            method.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = client.execute(method);
            
            // The body is returned whatever the HTTP status, and ParseData treats it like any
            // other reply.
            String httpResponse = EntityUtils.toString(response.getEntity());
            Log.i(TAG, "@" + httpResponse);
            
            return httpResponse;
 		} 
    	catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
 		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	return result;
 		
    }
    
    /**
     * Returns null for null, blank or unparseable input, or when "result" is absent. Otherwise it
     * returns the value as a string; for example {"result":1} gives "1".
     */
    public static String ParseData(String result){
    	String value = null;
    	if ((result != null) && (!"".equals(result.trim()))) 
        {
    		JSONObject jsonObject;
    		try {
    			jsonObject = new JSONObject(result);
    			
    			if (jsonObject.has("result")) 
    	   		 {
    	   			 value = jsonObject.getString("result");
    	   			 Log.i("@2", "result:" + value);
    	   		 }
    			
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	// 解析json数据
        }
    	return value;
    }
    
    class NetTask extends AsyncTask<String, Integer, String>{

		/**
		 * what 10005 is sent from the constructing thread when the task is built, before any
		 * network work starts.
		 */
		public NetTask() {
			super();
			mHandler.obtainMessage(10005).sendToTarget();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
    	protected String doInBackground(String... args) {
    		String url = "https://mobage.cn/_api_notify_payResult";
            // 支付成功后，向服务器发送确认消息
            String str = notifyServer(url);
            return ParseData(str);
    	}
    	
		@Override
    	protected void onPostExecute(String result){
    		// Only the exact string "1" counts as success; "0", "true" and null each send 10006.
    		if (result!=null) {
    			if (result.equals("1")) {
    				mHandler.obtainMessage(10004).sendToTarget();
    			}else {
				mHandler.obtainMessage(10006).sendToTarget();
            }
    		}else {
				mHandler.obtainMessage(10006).sendToTarget();
			}
    	}
    }
}
