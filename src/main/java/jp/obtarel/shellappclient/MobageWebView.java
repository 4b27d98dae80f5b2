/*
 * A WebView with JavaScript enabled whose client leaves each navigation to the policy set later;
 * with no policy, every URL loads in the view itself. After every finished page the policy's
 * preset script is passed to loadUrl, so it runs again on each page.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** WebViewBridgePolicyにURLを渡し、ページ読み込み後にプリセットJSを入れるWebViewです。 **/
public class MobageWebView extends WebView {
	private WebViewBridgePolicy mPolicy = null;

	public MobageWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return mPolicy != null && mPolicy.handleUrl(view.getContext(), view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (mPolicy != null) {
					view.loadUrl(mPolicy.getPresetJS());
				}
			}
		});
	}

	public void setWebViewBridgePolicy(WebViewBridgePolicy policy) {
		mPolicy = policy;
	}

	/** The cookies set so far go with the next request. */
	public void setCookie() {
		// CookieSyncManager.createInstance must have run before this, or getInstance throws.
		CookieSyncManager.getInstance().sync();
	}
}
