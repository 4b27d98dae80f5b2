/*
 * Fetches the list on AsyncTask's worker thread from the URL that Config gave when the task was
 * built, and hands the result to the subclass on the UI thread. showDialog runs before the fetch.
 * On success dismissDialog and then doResponse run; on any failure only onFailed runs, so the
 * dialog is still shown when it is called.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.obtarel.shellappclient.local.Config;

/** 許可するドメインの一覧(1行に1つ)をダウンロードします。 **/
public abstract class DomainListTask extends AsyncTask<Void, Void, ArrayList<String>> {
	private static final int TIMEOUT_MSEC = 10000;
	private final String mUrl;
	private Throwable mError = null;

	public DomainListTask(Activity activity) {
		mUrl = Config.getInstance(activity).getDomainListURL();
	}

	protected abstract void showDialog();

	protected abstract void dismissDialog();

	protected abstract void onFailed(Throwable e);

	protected abstract void doResponse(ArrayList<String> list);

	@Override
	protected void onPreExecute() {
		showDialog();
	}

	@Override
	protected ArrayList<String> doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MSEC);
			connection.setReadTimeout(TIMEOUT_MSEC);
			try {
				// Any status other than 200 is a failure, reported as an IOException that names
				// the code and the URL.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " from " + mUrl);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				ArrayList<String> list = new ArrayList<String>();
				for (String line; (line = reader.readLine()) != null;) {
					// Lines are trimmed and blank ones dropped: "  a.jp \n\n b.jp" gives [a.jp,
					// b.jp]. An empty body gives an empty list, not a failure.
					if (line.trim().length() > 0) list.add(line.trim());
				}
				return list;
			} finally {
				connection.disconnect();
			}
		} catch (Throwable e) {
			mError = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<String> list) {
		if (mError != null) {
			onFailed(mError);
		} else {
			dismissDialog();
			doResponse(list);
		}
	}
}
