/*
 * Each public call packs its fields as name-value pairs and hands them to post, which sends one
 * UTF-8 form POST to serverUrl plus the call name and returns the reply body as text. A new
 * HttpClient with 10-second connect and read timeouts is built for every call and shut down
 * afterwards, so no connection is shared between calls. Timeouts become TimeoutException, and
 * other I/O failures pass through as IOException.
 */
package com.huawei.cloudplus.pay;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Calls of the account server. Each sends its fields as a form and returns the server's reply
 * text (JSON with returnCode and returnDesc). flag is true for the YeePay calls, which also send
 * YeePayCloudClientUser.env.
 */
public class TradeServer {
	/** The account server's address (a setting); it points at the stand-in server on this machine. */
	public static String serverUrl = "http://127.0.0.1:18080/account/";
	static final int TIMEOUT_MSEC = 10000;

	public String getDevelopSign(String deviceId, String serialNo, String deviceType, String signKey,
			boolean flag) throws IOException, TimeoutException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceId", deviceId));
		params.add(new BasicNameValuePair("serialNo", serialNo));
		params.add(new BasicNameValuePair("deviceType", deviceType));
		params.add(new BasicNameValuePair("signKey", signKey));
		return post("getDevelopSign", params, flag);
	}

	public String serviceTokenAuth(String token, String deviceType, String deviceId, String packageName,
			String serialNo, boolean flag) throws IOException, TimeoutException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("deviceType", deviceType));
		params.add(new BasicNameValuePair("deviceId", deviceId));
		params.add(new BasicNameValuePair("packageName", packageName));
		params.add(new BasicNameValuePair("serialNo", serialNo));
		return post("serviceTokenAuth", params, flag);
	}

	private String post(String call, List<NameValuePair> params, boolean flag) throws IOException, TimeoutException {
		if (flag) {
			// env is appended to the caller's own list, so it goes last in the form.
			params.add(new BasicNameValuePair("env", YeePayCloudClientUser.env));
		}
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MSEC);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MSEC);
		HttpClient client = new DefaultHttpClient(httpParameters);
		try {
			// The call name is appended as is, so serverUrl must end with a slash: "/account/" +
			// "serviceTokenAuth" gives the path /account/serviceTokenAuth.
			HttpPost method = new HttpPost(serverUrl + call);
			method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(method);
			// The body is returned for any HTTP status.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (ConnectTimeoutException e) {
			throw new TimeoutException(e.toString());
		} catch (SocketTimeoutException e) {
			throw new TimeoutException(e.toString());
		} finally {
			// Runs on success and on failure alike and closes the connection manager built for
			// this call.
			client.getConnectionManager().shutdown();
		}
	}
}
