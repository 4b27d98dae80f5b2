package jp.obtarel.shellappclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.mobage.android.Mobage;
import com.mobage.android.social.common.RemoteNotificationPayload;
import com.mobage.android.social.common.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.shellappclient.local.Config;

/** WebViewからshellapp、mobage jsコマンドを処理します。 **/
public class WebViewBridgePolicy {
    /**
     * First path segment a command URL must carry; the second segment is looked up in sCommandMap.
     */
    private final static String   COMMAND_SHELLAPP                  = "shellapp";
    private final static String   COMMAND_SHELLAPP_SETHEADERLAYOUT  = "setheaderlayout";
    private final static String   COMMAND_SHELLAPP_SETFOOTERLAYOUT  = "setfooterlayout";
    private final static String   COMMAND_SHELLAPP_SHOWBANKUI       = "showbankui";
    private final static String   COMMAND_SHELLAPP_OPENDOCUMENT     = "opendocument";
    private final static String   COMMAND_SHELLAPP_SHOWLOGOUTDIALOG = "showlogoutdialog";
    private final static String   COMMAND_SHELLAPP_OPENUSERPROFILE  = "openuserprofile";
    private final static String   COMMAND_SHELLAPP_OPENURLWITHBROWSER  = "openurlwithbrowser";
    private final static String COMMAND_SHELLAPP_SOUNDEFFECT_PLAY = "soundeffect_play";
    private final static String COMMAND_SHELLAPP_MUSIC_PLAY = "music_play";
    private final static String COMMAND_SHELLAPP_MUSIC_STOP = "music_stop";
    private final static String COMMAND_SHELLAPP_MUSIC_PAUSE = "music_pause";
    private final static String COMMAND_SHELLAPP_MUSIC_RESUME = "music_resume";
    /**
     * Integer ids that sCommandMap maps command names to and that handleCommand switches on; they
     * only need to be distinct.
     */
    private final static int SET_HEADER_LAYOUT = 1;
    private final static int SET_FOOTER_LAYOUT = 2;
    private final static int SHOW_BANK_UI = 3;
    private final static int OPEN_DOCUMENT = 4;
    private final static int SHOW_LOGOUT_DIALOG = 5;
    private final static int OPEN_URL_WITH_BROWSER = 6;
    private final static int OPEN_USER_PROFILE = 7;
    private final static int MUSIC_PLAY = 9;
    private final static int MUSIC_STOP = 10;
    private final static int SOUNDEFFECT_PLAY = 8;
    private final static int MUSIC_PAUSE = 11;
    private final static int MUSIC_RESUME = 12;

    /**
     * Every invokeNative URL starts with this prefix, which is how handleUrl tells commands apart
     * from page navigation.
     */
    public static final String CUSTOM_COMMAND_PREFIX = "shellapp://";

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final HashMap<String, Integer> sCommandMap = new HashMap<String, Integer>();

    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    private static final String   JS_FORMAT                         =
    "javascript: "+
    "function invokeNative(com) {" +
    "  var iframe = document.createElement('IFRAME');" +
    "  iframe.setAttribute('src', com);" +
    "  document.documentElement.appendChild(iframe);" +
    "  iframe.parentNode.removeChild(iframe);" +
    "  iframe = null;" +
    "};" +

    "var ShellApp = function() {" +
    "  this.Header = new Header(); " +
    "  this.Footer = new Footer(); " +
    "  this.Service = new Service(); " +
    "  this.WebView = new WebView(); " +
    "  this.App = new App(); " +
    "  this.Device = new Device(); " +
    "  this.RemoteNotification = new RemoteNotification(); " +
    "  this.SoundEffect = new SoundEffect(); " +
    "  this.Music = new Music(); " +
    "};" +

    "function Header() { " +
    "  this.setLayout = function(name) { " +
    "    invokeNative('shellapp:///shellapp/setheaderlayout?name='+name); " +
    " };" +
    "};" +

    "function Footer() { " +
    "  this.setLayout = function(name) { " +
    "    invokeNative('shellapp:///shellapp/setfooterlayout?name='+name); " +
    " };" +
    "};" +

    "function Service() { " +
    "  this.showBankUI = function() { " +
    "    invokeNative('shellapp:///shellapp/showbankui'); " +
    " };" +
    "  this.openDocument = function(pageType) { " +
    "    invokeNative('shellapp:///shellapp/opendocument?pageType='+pageType); " +
    " };" +
    "  this.showLogoutDialog = function() { " +
    "    invokeNative('shellapp:///shellapp/showlogoutdialog'); " +
    " };" +
    "  this.openUserProfile = function(userId) { " +
    "    invokeNative('shellapp:///shellapp/openuserprofile?userId='+userId); " +
    " };" +
    "  this.DocType = new DocType(); " +
    "};" +

    "function DocType() { " +
    "  this.CONTACT = 'contact';" +
    "  this.LEGAL = 'legal';" +
    "  this.AGREEMENT = 'agreement';" +
    "};" +

    "function WebView() { " +
    "  this.getHeight = function() { " +
    "    return %s; " + // webview.height
    " };" +
    "  this.getWidth = function() { " +
    "    return %s; " + // webview.width
    " };" +
    "};" +

    "function App() { " +
    "  this.getVersionName = function() { " +
    "    return '%s'; " + // versionName
    " };" +
    "  this.getVersionCode = function() { " +
    "    return %s; " + // versionCode
    " };" +
    "  this.getMarketCode = function() { " +
    "    return '%s'; " + // marketCode
    " };" +
    "  this.getRuntimeVersion = function() { " +
    "    return '%s'; " + // runtime version
    " };" +
    "};" +

    "function Device() { " +
    "  this.getUniqueId = function() { " +
    "    return '%s'; " + // deviceId or macAddress or fixed value
    " };" +
    "  this.openURLWithBrowser = function(url) { " +
    "    invokeNative('shellapp:///shellapp/openurlwithbrowser?url='+escape(url)); " +
    " };" +
    "};" +
    
    "function RemoteNotification() { " +
    "  this.getPayload = function() { " +
    "      var object = " +
    "      %s " +
    "      return object; " +
    " };" +
    "};" +
    "function SoundEffect() { " +
    "  this.play = function(soundId) { " +
    "      invokeNative('shellapp:///shellapp/soundeffect_play?soundId='+soundId); " +
    " };" +
    "};" +
    "function Music() { " +
    "  this.play = function(musicId, duration, loop) { " +
    "      invokeNative('shellapp:///shellapp/music_play?musicId='+musicId+'&duration='+duration+'&loop='+loop); " +
    " };" +
    "  this.stop = function(duration) { " +
    "      invokeNative('shellapp:///shellapp/music_stop?duration='+duration); " +
    " };" +
    "  this.pause = function(duration) { " +
    "      invokeNative('shellapp:///shellapp/music_pause?duration='+duration); " +
    " };" +
    "  this.resume = function(duration) { " +
    "      invokeNative('shellapp:///shellapp/music_resume?duration='+duration); " +
    " };" +
    "};" +

    "window.mobage = new Mobage();" +
    "function Mobage() { " +
    "  this.shellapp = new ShellApp(); " +
    "};" +
    
    "try { " +
    " if(hasshellappready) {};" + // checking for unreferenced property to throw exception in any js engine.
    "} catch(e) { " + 
    " hasshellappready = true; " +
    "  var shellappreadyevent = document.createEvent('Event');" +
    "  shellappreadyevent.initEvent('onShellAppReady', true, true);" +
    "  document.dispatchEvent(shellappreadyevent);" +
    "}";
    
    /**
     * JavaScript string concatenation turns a missing setLayout argument into this text;
     * handleCommand treats it like an empty name and hides the bar.
     */
    private static final String   JAVASCRIPT_UNDEFINED              = "undefined";


    private static final String TAG = WebViewBridgePolicy.class.getSimpleName();

    /**
     * Notification data embedded by initJS; null makes the page's getPayload return null.
     */
    private RemoteNotificationPayload payload = null;
    /**
     * These defaults remain if the package lookup in the constructor fails.
     */
    private String                mVersion                          = "-1";
    private LayoutController      mLayoutController                 = null;
    private Context               mContext                          = null;
    private String                mVersionName                      = "";
    private String                mVersionCode                      = "";
    private String                mUniqueId                         = "";
    private String                mMarketCode                       = "";
    /**
     * Cached preamble; it stays empty until initJS runs with a non-null SACLayout.
     */
    private String                mJS                               = "";
    /**
     * Hosts the WebView may navigate to; null makes handleUrl report every non-command URL as
     * handled.
     */
    private ArrayList<String> domainList = null;
    
    static {
        // Keys are the second path segment of the URLs built in JS_FORMAT; a command added there
        // must also be added here, or handleCommand returns false for it.
        sCommandMap.put(COMMAND_SHELLAPP_SETHEADERLAYOUT, SET_HEADER_LAYOUT);
        sCommandMap.put(COMMAND_SHELLAPP_SETFOOTERLAYOUT, SET_FOOTER_LAYOUT);
        sCommandMap.put(COMMAND_SHELLAPP_SHOWBANKUI, SHOW_BANK_UI);
        sCommandMap.put(COMMAND_SHELLAPP_OPENDOCUMENT, OPEN_DOCUMENT);
        sCommandMap.put(COMMAND_SHELLAPP_SHOWLOGOUTDIALOG, SHOW_LOGOUT_DIALOG);
        sCommandMap.put(COMMAND_SHELLAPP_OPENUSERPROFILE, OPEN_USER_PROFILE);
        sCommandMap.put(COMMAND_SHELLAPP_OPENURLWITHBROWSER, OPEN_URL_WITH_BROWSER);
        sCommandMap.put(COMMAND_SHELLAPP_SOUNDEFFECT_PLAY, SOUNDEFFECT_PLAY);
        sCommandMap.put(COMMAND_SHELLAPP_MUSIC_PLAY, MUSIC_PLAY);
        sCommandMap.put(COMMAND_SHELLAPP_MUSIC_STOP, MUSIC_STOP);
        sCommandMap.put(COMMAND_SHELLAPP_MUSIC_PAUSE, MUSIC_PAUSE);
        sCommandMap.put(COMMAND_SHELLAPP_MUSIC_RESUME, MUSIC_RESUME);
    }


	/**
	 * Shared instance created by getInstance.
	 */
	private static WebViewBridgePolicy webViewBridgePolicy = null;

    private WebViewBridgePolicy(Context context) {
        mContext = context;
        try {
            // All the lookups below share one try, so a NameNotFoundException also skips the
            // unique id and Config values, and every field keeps its default.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

            mVersionName = String.valueOf(pInfo.versionName);
            mVersionCode = String.valueOf(pInfo.versionCode);
            mUniqueId = getUniqueId(context);
            mMarketCode = Config.getInstance(context).getMarketCode();
            mVersion = Config.getInstance(context).getVersion();
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Creates the instance on the first call with that call's context; contexts passed on later
     * calls are ignored.
     */
    static WebViewBridgePolicy getInstance(Context context) {
        if (webViewBridgePolicy == null) {
            webViewBridgePolicy = new WebViewBridgePolicy(context);
        }
        return webViewBridgePolicy;
    }

    /** 一意のIDを取得します。 **/
    private String getUniqueId(Context context) {
        // Tries the telephony device id first, then the Wi-Fi MAC address, then a fixed fallback
        // string, so a null from one source moves on to the next.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String uniqueId = tm.getDeviceId();
        if (uniqueId == null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            uniqueId = wm.getConnectionInfo().getMacAddress();
            if (uniqueId == null) {
                Log.e(TAG, "Device has no Telephony or Wifi ID");
                uniqueId = "DEADBEEF";
            }
        }
        return uniqueId;
    }

    /** 一意のIDを取得します。 **/
    public String getAndroidId(Context context) {
        // Reads Settings.Secure.ANDROID_ID on each call; unlike getUniqueId, its result is neither
        // cached nor put into the script.
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /** shellappオブジェクトとmobageオブジェクトの初期化スクリプトを取得します。 **/
    public String getPresetJS() {
        // Rebuilds before returning so that a payload set or cleared since the last build is
        // reflected.
        initJS();
        return mJS;
    }

    public void setLayoutController(LayoutController layoutController) {
        mLayoutController = layoutController;
        // Rebuilds at once because the WebView height and width in the script come from this
        // controller's SACLayout.
        initJS();
    }

    /** JavaScriptの単一引用符文字列に埋め込めるようにエスケープします。 **/
    private static String escapeJs(String value) {
        if (value == null) return null;
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again. For example, it's becomes it\'s and a newline becomes \n, which keeps the
        // value inside one quoted literal.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    private void initJS() {
        // With no payload the slot gets null. The semicolon belongs to the slot because the
        // template has none after it.
        String payloadObjectString = "null;";
        if ( payload != null ) {
            payloadObjectString = String.format("{message:'%s', collapseKey:'%s', style:'%s', iconUrl:'%s'",
                    escapeJs(payload.getMessage()), escapeJs(payload.getCollapseKey()), escapeJs(payload.getStyle()), escapeJs(payload.getIconUrl())
            );
            // Each extra is appended with a trailing comma and space, and the substring cuts that
            // pair from the last one. For extras a=1 and b=2 the text ends extras:{'a': '1', 'b':
            // '2'} followed by };.
            if ( !payload.getExtras().isEmpty() ) {
                payloadObjectString += ", extras:{";
                for (Map.Entry<String, String> e : payload.getExtras().entrySet()) {
                    payloadObjectString += String.format("'%s': '%s', ", escapeJs(e.getKey()), escapeJs(e.getValue()));
                }
                payloadObjectString = payloadObjectString.substring(0, payloadObjectString.length() - 2);
                payloadObjectString += "}";
            }
            payloadObjectString += "};";
        }
        // Without a layout the previous mJS is kept, so callers get the last built script or an
        // empty string.
        SACLayout sacLayout = mLayoutController.getSACLayout();
        if ( sacLayout != null ) {
            // Arguments follow the slot order of JS_FORMAT.
            mJS = String.format(JS_FORMAT, sacLayout.webview.height, sacLayout.webview.width, mVersionName, mVersionCode, mMarketCode, mVersion, mUniqueId, payloadObjectString);
        }
    }

    /** 指定されたURLを処理します。
     * @return なにも行わなかった場合はfalseが、処理した場合trueが返ります。
     */
    public boolean handleUrl(Context context, WebView webview, String url) {
        // Stays true on every path that does not return early, including exceptions swallowed
        // below.
        boolean ret = true;

        if (url.startsWith(CUSTOM_COMMAND_PREFIX)) {
            try {
                Uri uri = Uri.parse(url);
                List<String> paths = uri.getPathSegments();
                // A command URL with fewer segments is still reported as handled, so it is not
                // loaded as a page.
                if (paths.size() < 2) {
                    return true;
                } else {
                    // For shellapp
                    if (COMMAND_SHELLAPP.equals(paths.get(0))) {
                        // The boolean result is not used. Unknown commands, and any exception
                        // thrown while running one (such as a non-numeric music duration), still
                        // end in true.
                        handleCommand(paths.get(1), uri);
                        ret = true;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            
            // With no list, every ordinary URL is reported as handled and nothing is opened.
            if (domainList == null) {
                ret = true;
            } else {
                Uri uri = Uri.parse(url);
                if(uri.getHost() != null) {
                    for (String domain : domainList) {
                        if (domain.startsWith(".")) {
                            // A listed host returns false, the documented result for nothing done.
                            if (uri.getHost().endsWith(domain)) return false;
                        } else {
                            if (uri.getHost().equals(domain)) return false;
                            String dotDomain = "." + domain;
                            if (uri.getHost().endsWith(dotDomain)) return false;
                        }
                    }
                    // Other hosts open in an external browser only for http and https, compared
                    // case-insensitively; other schemes are swallowed. NEW_TASK lets startActivity
                    // run from a context that is not an Activity.
                    if ( url.toLowerCase().startsWith(HTTP_PREFIX) || url.toLowerCase().startsWith(HTTPS_PREFIX) ) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    return true;
                }
            }
        }
        return ret;
    }

    /**
     * Synchronized so commands run one at a time on the shared instance. Returns true only when a
     * layout command finds no controller or a show or hide call throws; every other path returns
     * false.
     */
    private synchronized boolean handleCommand(String command, Uri orgUri) {
        boolean ret = false;
        Integer comId = sCommandMap.get(command);
        if (comId == null) return false;
        switch (comId) {
            case SET_HEADER_LAYOUT:
            case SET_FOOTER_LAYOUT: {
                if(mLayoutController == null) {
                    Log.i(TAG, "No layout controller!!");
                    ret = true;
                    break;
                }
                String name = orgUri.getQueryParameter("name");
                // A missing or empty name hides the bar, the same as the literal undefined.
                if(TextUtils.isEmpty(name) == false) {
                    try {
                        if(comId == SET_HEADER_LAYOUT) {
                            if (name.equals(JAVASCRIPT_UNDEFINED)) {
                               mLayoutController.hideHeader();
                            } else {
                               mLayoutController.showHeader(name);
                            }
                        } else {
                            if (name.equals(JAVASCRIPT_UNDEFINED)) {
                               mLayoutController.hideFooter();
                            } else {
                               mLayoutController.showFooter(name);
                            }
                        }
                    } catch(Exception e) {
                        return true;
                    }
                } else {
                    if(comId == SET_HEADER_LAYOUT) {
                        mLayoutController.hideHeader();
                    } else {
                        mLayoutController.hideFooter();
                    }
                }
                break;
            }
            case SHOW_BANK_UI: {
                // The callback only logs, and the command returns without waiting for the dialog.
                Service.showBankUi(new Service.OnDialogComplete() {
                    @Override
                    public void onDismiss() {
                        Log.i(TAG, "showBankUi onDismiss click");
                    }
                });
                break;
            }
            case OPEN_DOCUMENT: {
                String pageType = orgUri.getQueryParameter("pageType");
                // pageType is passed on as sent, possibly null; the page's DocType values are
                // contact, legal and agreement.
                Config.getInstance(mContext).openDocument(pageType);
                break;
            }
            case SHOW_LOGOUT_DIALOG: {
                Mobage.OnLogoutComplete listener = new Mobage.OnLogoutComplete() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onCancel() {
                    }
                };

                // Both listener callbacks are empty, so nothing here follows up on a logout or a
                // cancel.
                Mobage.showLogoutDialog(listener);
                break;
            }
            case OPEN_USER_PROFILE: {
                String userId = orgUri.getQueryParameter("userId");
                // Keeps the text after the last colon, so a:b:42 gives 42. An id without a colon
                // is used whole because lastIndexOf returns -1.
                int index = userId.lastIndexOf(":");
                String str = userId.substring(index + 1);
                if(TextUtils.isEmpty(str) == false) {
                    Service.openUserProfile(str, new Service.OnDialogComplete() {
                        @Override
                        public void onDismiss() {
                            Log.i(TAG, "openUserProfile onDismiss click");
                        }
                    });
                }
                break;
            }
            case OPEN_URL_WITH_BROWSER: {
                // The page passes the URL through escape(), and getQueryParameter decodes it back.
                String url = orgUri.getQueryParameter("url");
                // javascript: URLs are refused in any letter case, so they are never handed to a
                // browser intent.
                if(!TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("javascript:")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
                break;
            }
            case SOUNDEFFECT_PLAY: {
                // The id goes through Utils.stripExtensionFromFileName, and a null or empty result
                // plays nothing.
                String soundId = Utils.stripExtensionFromFileName(orgUri.getQueryParameter("soundId"));
                if ( soundId != null && !TextUtils.isEmpty(soundId) ) {
                    mLayoutController.getSACSound().playSE(soundId);
                }
                break;
            }
            case MUSIC_PLAY: {
                String musicId = Utils.stripExtensionFromFileName(orgUri.getQueryParameter("musicId"));
                if ( musicId == null || TextUtils.isEmpty(musicId)) break;
                String loopStr = orgUri.getQueryParameter("loop");
                // loop and duration are parsed without a guard, so a missing or non-numeric value
                // throws before playMusic and handleUrl's catch drops the command.
                int loop = Integer.valueOf(loopStr);
                String durationStr = orgUri.getQueryParameter("duration");
                Float secDuration = Float.valueOf(durationStr);
                mLayoutController.getSACSound().playMusic(musicId, secDuration, loop);
                break;
            }
            case MUSIC_STOP: {
                String durationStr = orgUri.getQueryParameter("duration");
                // Without a duration (the page's "undefined") the music stops at once.
                Float secDuration = 0f;
                try {
                    secDuration = Float.valueOf(durationStr);
                } catch (NumberFormatException e) {
                }
                mLayoutController.getSACSound().stopMusic(secDuration);
                break;
            }
            case MUSIC_PAUSE: {
                // pause and resume ignore the duration the page sends.
                mLayoutController.getSACSound().pauseMusic();
                break;
            }
            case MUSIC_RESUME: {
                mLayoutController.getSACSound().resumeMusic();
                break;
            }
        }
        return ret;
    }

    /**
     * The script shows this payload only after getPresetJS or setLayoutController rebuilds it.
     */
    public void setRemoteNotificationPayload(RemoteNotificationPayload payload) {
        this.payload = payload;
    }
    
    /**
     * The next rebuild embeds null as the payload.
     */
    public void deleteRemoteNotificationPayload() {
        this.payload = null;
    }
    
    /**
     * The list is stored, not copied, so later changes to it affect handleUrl.
     */
    public void setDomainList(ArrayList<String> list) {
        domainList = list;
    }
    
}
