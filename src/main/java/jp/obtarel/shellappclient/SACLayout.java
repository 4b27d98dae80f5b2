/*
 * Reads the layout asset once into plain fields and two maps. The JSON needs a "webview" object
 * with width, height and backkeyToExit, and "header" and "footer" objects that map each bar name
 * to an array of [word, tag] pairs. Any missing key or wrong type throws out of load.
 */
package jp.obtarel.shellappclient;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

/** レイアウト定義(assets/sac_layout.json)です。 **/
public class SACLayout {
	public static final String DEFAULT = "default";
	private static final String FILE_NAME = "sac_layout.json";

	public static class WebViewLayout {
		public int width;
		public int height;
		/** Back closes the app at once instead of walking the WebView history. */
		public boolean backkeyToExit;
	}

	public final WebViewLayout webview = new WebViewLayout();
	/** Bar name → its buttons, each {word, tag}. */
	public final HashMap<String, ArrayList<String[]>> headers = new HashMap<String, ArrayList<String[]>>();
	public final HashMap<String, ArrayList<String[]>> footers = new HashMap<String, ArrayList<String[]>>();

	public static SACLayout load(Context context) throws Exception {
		InputStream in = context.getAssets().open(FILE_NAME);
		JSONObject json;
		try {
			// The \A delimiter makes the whole stream a single token; an empty file has no token,
			// so next throws.
			json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
		SACLayout layout = new SACLayout();
		JSONObject webview = json.getJSONObject("webview");
		layout.webview.width = webview.getInt("width");
		layout.webview.height = webview.getInt("height");
		layout.webview.backkeyToExit = webview.getBoolean("backkeyToExit");
		readBars(json.getJSONObject("header"), layout.headers);
		readBars(json.getJSONObject("footer"), layout.footers);
		return layout;
	}

	private static void readBars(JSONObject bars, HashMap<String, ArrayList<String[]>> into) throws Exception {
		Iterator<String> names = bars.keys();
		while (names.hasNext()) {
			String name = names.next();
			JSONArray buttons = bars.getJSONArray(name);
			ArrayList<String[]> list = new ArrayList<String[]>();
			for (int i = 0; i < buttons.length(); i++) {
				// Only the first two strings of each pair are read: {"default":[["Back","back"]]}
				// gives the list [{"Back","back"}] under "default".
				list.add(new String[] { buttons.getJSONArray(i).getString(0), buttons.getJSONArray(i).getString(1) });
			}
			into.put(name, list);
		}
	}
}
