/*
 * A lazily built singleton reads app settings as string resources under fixed names, and static
 * methods pass lifecycle and login events on to the Mobage platform. getInstance keeps the
 * application context, so one instance serves every activity.
 */
package jp.obtarel.shellappclient.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mobage.android.Mobage;
import com.mobage.android.social.common.Service;

/** アプリの設定(文字列リソース)とプラットフォームへの受け渡しです。 **/
public class Config {
	private static Config sInstance = null;
	private final Context mContext;

	private Config(Context context) {
		mContext = context;
	}

	public static Config getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Config(context.getApplicationContext());
		}
		return sInstance;
	}

	/** Settings are string resources, looked up by name like the activity's strings. */
	private String getSetting(String name) {
		// A name with no string resource gives id 0, and getString then throws
		// Resources.NotFoundException.
		return mContext.getString(mContext.getResources().getIdentifier(name, "string", mContext.getPackageName()));
	}

	public String getDomainContainer() {
		return getSetting("domain_container");
	}

	public String getEndpointURL() {
		return getSetting("endpoint_url");
	}

	public String getDomainListURL() {
		return getSetting("domain_list_url");
	}

	public String getMarketCode() {
		return getSetting("market_code");
	}

	public String getVersion() {
		return getSetting("runtime_version");
	}

	/** pageType: "contact", "legal" or "agreement". */
	public void openDocument(String pageType) {
		// The dismiss callback does nothing, so the caller is not told when the page closes.
		Service.openDocument(pageType, new Service.OnDialogComplete() {
			@Override
			public void onDismiss() {
			}
		});
	}

	public static void initializeRegion(Activity activity) {
		Mobage.initialize(activity);
	}

	// The platform stand-in keeps nothing for these steps of the activity's lifecycle.
	public static void onResume(Activity activity) {
	}

	public static void onStop() {
	}

	public static void onDestroy() {
	}

	public static void checkLoginStatus() {
		Mobage.checkLoginStatus();
	}

	/** A platform screen was closed: the login may have changed there. */
	public static void onDashboardClose() {
		Mobage.checkLoginStatus();
	}

	/** The account was switched: the activity closes and starts again, so the new account logs in. */
	public static void onSwitchAccount(Activity activity) {
		// finish runs first, and then a new instance of the same activity class starts, which goes
		// through its startup again.
		activity.finish();
		activity.startActivity(new Intent(activity, activity.getClass()));
	}
}
