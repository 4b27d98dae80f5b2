/*
 * Loads the bar definitions once from SACLayout, builds a header bar pinned to the top and a
 * footer bar pinned to the bottom of the given FrameLayout, and creates the WebView. Showing a bar
 * fills it with one button per definition, each given the current click listener and tagged with
 * its second string, and then fitWebView resets the WebView's margins. Hiding a bar also refits
 * the WebView. Both bars start hidden, so both margins start at zero.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

/** SACLayoutからヘッダー、フッター、WebViewを組み立てます。 **/
public class LayoutController {
	private static final String TAG = LayoutController.class.getSimpleName();
	private static final int BAR_HEIGHT_DP = 48;

	private final Activity mActivity;
	private final SACLayout mSACLayout;
	private final LinearLayout mHeader;
	private final LinearLayout mFooter;
	private final MobageWebView mWebView;
	private final int mBarHeight;
	private View.OnClickListener mListener = null;

	public LayoutController(Activity activity, FrameLayout baseLayout) {
		mActivity = activity;
		try {
			mSACLayout = SACLayout.load(activity);
		} catch (Exception e) {
			// A missing or malformed sac_layout.json makes construction fail, and the unchecked
			// exception keeps the cause.
			throw new IllegalStateException("No layout definition", e);
		}
		// Bar height in pixels, computed once: 48 dp at density 2.0 gives 96.5, which truncates to
		// 96; at density 1.5 it gives 72.
		mBarHeight = (int) (BAR_HEIGHT_DP * activity.getResources().getDisplayMetrics().density + 0.5f);
		mHeader = newBar(Gravity.TOP);
		mFooter = newBar(Gravity.BOTTOM);
		baseLayout.addView(mHeader);
		baseLayout.addView(mFooter);
		mWebView = new MobageWebView(activity);
		// The params must be FrameLayout.LayoutParams, because fitWebView casts to that type.
		mWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private LinearLayout newBar(int gravity) {
		LinearLayout bar = new LinearLayout(mActivity);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setBackgroundColor(0xFF303030);
		bar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mBarHeight, gravity));
		bar.setVisibility(View.GONE);
		return bar;
	}

	public MobageWebView getWebView() {
		return mWebView;
	}

	public SACLayout getSACLayout() {
		return mSACLayout;
	}

	public SACSound getSACSound() {
		return SACSound.getInstance(mActivity);
	}

	public void setLayoutButtonOnClickListener(View.OnClickListener listener) {
		// The listener is stored for buttons that showBar makes later and is applied now to the
		// buttons already in either bar.
		mListener = listener;
		for (LinearLayout bar : new LinearLayout[] { mHeader, mFooter }) {
			for (int i = 0; i < bar.getChildCount(); i++) {
				bar.getChildAt(i).setOnClickListener(listener);
			}
		}
	}

	public void showDefaultHeader() {
		showHeader(SACLayout.DEFAULT);
	}

	public void showDefaultFooter() {
		showFooter(SACLayout.DEFAULT);
	}

	public void showHeader(String name) {
		showBar(mHeader, mSACLayout.headers, name);
	}

	public void showFooter(String name) {
		showBar(mFooter, mSACLayout.footers, name);
	}

	public void hideHeader() {
		mHeader.setVisibility(View.GONE);
		fitWebView();
	}

	public void hideFooter() {
		mFooter.setVisibility(View.GONE);
		fitWebView();
	}

	/** A name the layout lacks changes nothing. */
	private void showBar(LinearLayout bar, HashMap<String, ArrayList<String[]>> bars, String name) {
		ArrayList<String[]> buttons = bars.get(name);
		if (buttons == null) {
			Log.i(TAG, "No bar named " + name);
			return;
		}
		// The old buttons go first, so showing another bar name replaces them rather than adding
		// to them.
		bar.removeAllViews();
		for (String[] wordAndTag : buttons) {
			Button button = new Button(mActivity);
			button.setText(wordAndTag[0]);
			button.setTag(wordAndTag[1]);
			button.setOnClickListener(mListener);
			// Width 0 with weight 1 gives every button an equal share of the bar.
			bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		}
		bar.setVisibility(View.VISIBLE);
		fitWebView();
	}

	/** The WebView keeps to the space between the bars shown. */
	private void fitWebView() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
		params.topMargin = mHeader.getVisibility() == View.VISIBLE ? mBarHeight : 0;
		params.bottomMargin = mFooter.getVisibility() == View.VISIBLE ? mBarHeight : 0;
		mWebView.setLayoutParams(params);
	}
}
