/*
 * Hosts a full-screen web view inside a white frame layout and holds back its first page load
 * until three independent events have happened: the Mobage login callback, the splash-screen
 * callback and the background download of the allowed domain list. Each event sets its own flag
 * and calls checkOnComplete. Once all three are set, that method hides the splash and enables
 * remote notifications. Once per start, it also applies any notification payload from the launch
 * intent, sets the view's cookie and loads the configured endpoint. A shared WebViewBridgePolicy
 * carries the domain list, layout controller and latest notification payload to the web view,
 * while lifecycle callbacks forward to Mobage, Config and SACSound and manage audio focus.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.mobage.android.ActivityStack;
import com.mobage.android.Error;
import com.mobage.android.Mobage;
import com.mobage.android.social.common.RemoteNotification;
import com.mobage.android.social.common.RemoteNotificationPayload;
import com.mobage.android.social.common.Service;

import java.net.URLEncoder;
import java.util.ArrayList;

import jp.obtarel.shellappclient.local.Config;

public class ShellAppClientActivity extends Activity implements Mobage.PlatformListener {
	@SuppressWarnings("unused")
	private static final String TAG = ShellAppClientActivity.class.getSimpleName();
    /**
     * Written into the cookie jar for the container domain from Config as
     * SP_SDK_SHELLAPP_VERSION=1.0 during onCreate, before any page is loaded.
     */
    private static final String CONTAINER_COOKIE_KEY = "SP_SDK_SHELLAPP_VERSION";
    private static final String CONTAINER_COOKIE_VALUE = "1.0";

    /**
     * Id passed to showDialog; onCreateDialog builds the exit confirmation for it, and the
     * activity keeps the built dialog for later calls.
     */
    private static final int FINISH_DIALOG = 255;

    /**
     * Created anew in each onResume and passed to both requestAudioFocus and abandonAudioFocus, so
     * the same instance has to survive from resume to pause.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener;
	
    private FrameLayout mBaseLayout;// Layoutの親
	private MobageWebView mWebView;
	/**
	 * True once the endpoint has been loaded; login cancel, error and required reset it so that
	 * the next full completion loads the page again.
	 */
	private boolean started = false;
	/**
	 * True between onPause and onResume; while set, incoming remote notifications are also posted
	 * to the status bar.
	 */
	private boolean isStatusPause = false;
	private WebViewBridgePolicy policy = null;

	/**
	 * Three readiness flags, each set by one source only (login callback, splash callback, domain
	 * list download) and never cleared; checkOnComplete proceeds only when all three are true.
	 */
	private boolean mLoginCompleted = false;
    private boolean mSplashCompleted = false;
    private boolean mDomainListCompleted = false;
    @SuppressWarnings("unused")
	private boolean isInitializeCompleted = false;
    
    /**
     * Cleared only by onSwitchAccount; while true, finish shows the confirmation dialog instead of
     * closing at once.
     */
    private boolean mShowFinishDialog = true;

	//download用のタスク
	private DomainListTask domainFilterTask;

	//ダイアログ
	private ProgressDialog progressDialog;
	
    private LayoutController mLayoutController;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	        

        /* タイトルバーを消す */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        /* 親となるLayout */
        mBaseLayout= new FrameLayout(getApplicationContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
        		ViewGroup.LayoutParams.FILL_PARENT);
        mBaseLayout.setLayoutParams(params);
        mBaseLayout.setBackgroundColor(0xFFFFFFFF);
        setContentView(mBaseLayout);
        
        // Activityを保存
        ActivityStack.getInstance().push(this);

        // Cookieを初期化
        CookieSyncManager.createInstance(this);
        // Enables cookies and drops expired ones before the container version cookie below is
        // written.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
        CookieSyncManager.getInstance().startSync();
        
        // cookieにバージョンをセット
        final CookieManager cm = CookieManager.getInstance();
        Config config = Config.getInstance(getApplicationContext());
        String cookieTarget = config.getDomainContainer();
        cm.setCookie(cookieTarget, CONTAINER_COOKIE_KEY + "=" + CONTAINER_COOKIE_VALUE);
        
        Config.initializeRegion(this);
		Mobage.registerTick();
		
		// Registers this activity as a platform listener before the login status is checked, so
		// the login and splash callbacks of this class receive the result.
		setPlatformListener();
		Mobage.checkLoginStatus();
		
		// Layout
		mLayoutController = new LayoutController(this, mBaseLayout);
		mLayoutController.setLayoutButtonOnClickListener(new ButtonOnClickListener());
		
		/* WebViewを貼り付け */
		mWebView = mLayoutController.getWebView();
		mBaseLayout.addView(mWebView);

		initializeHeaderFooter();
        
        /* WebView関連の初期化 */
        policy = WebViewBridgePolicy.getInstance(getApplicationContext());
        // The same policy object later receives the domain list from the download task and each
        // notification payload.
        policy.setLayoutController(mLayoutController);
        
        progressDialog = new ProgressDialog(this);

        // Builder used only by onFailed for the network error dialog, whose single button closes
        // the app.
        final AlertDialog.Builder finishDialog = new AlertDialog.Builder(this);

		// Domain Listのダウンロードタスク
		domainFilterTask = new DomainListTask(this) {
			@Override
			protected void showDialog() {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Now Loading");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			@Override
			protected void dismissDialog() {
				progressDialog.dismiss();
			}
			
			@Override
			protected void onFailed(Throwable e) {
				progressDialog.dismiss();
				finishDialog.setCancelable(false);
				
				// Strings are looked up by resource name at run time; a name absent from the
				// package yields id 0, and getString then throws.
				finishDialog.setTitle(getString(getResources().getIdentifier("network_dialog_title", "string", getPackageName())));
				finishDialog.setMessage(getString(getResources().getIdentifier("network_dialog_message", "string", getPackageName())));
				finishDialog.setPositiveButton(getResources().getIdentifier("network_dialog_ok", "string", getPackageName()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						applicationFinish();
					}
				});
				finishDialog.show();
			}

			@Override
			protected void doResponse(ArrayList<String> list) {
				policy.setDomainList(list);
				mDomainListCompleted = true;
				checkOnComplete();
			}
		};
		domainFilterTask.execute();

		/* WebViewにPolicyをセットする */
		mWebView.setWebViewBridgePolicy(policy);
		

        // Listenerを登録
		RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
			@Override
			public void handleReceive(Context context, Intent intent) {
				RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
				policy.setRemoteNotificationPayload(payload);
				policy.setLayoutController(mLayoutController);
				mWebView.setWebViewBridgePolicy(policy);
				if (isStatusPause) {
					RemoteNotification.displayStatusBarNotification(context,intent);
				}
			}
		});
		
		isInitializeCompleted = true;
    }

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	};
	
	/**
	 * Makes the intent the current one and forwards its notification payload to the policy; a null
	 * intent or one without extras leaves the policy untouched. Runs for new intents and once from
	 * checkOnComplete with the launch intent.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) return;
		setIntent(intent); // updates getIntent() to also be 'intent'
		Bundle extras = intent.getExtras();
		if (extras == null) return;

		// Remote Notificationのペイロードを取得
		RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
		policy.setRemoteNotificationPayload(payload);
		policy.setLayoutController(mLayoutController);
		mWebView.setWebViewBridgePolicy(policy);
	}
	
	
	private void initializeHeaderFooter() {
		mLayoutController.showDefaultHeader();
		mLayoutController.showDefaultFooter();
	}
	
    @Override
    public void onPause(){
        super.onPause();
        Mobage.onPause();
        // Music is paused and audio focus released together; onResume requests focus again with a
        // fresh listener.
        SACSound.getInstance(this).deepPauseMusic();
        AudioManager am = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
        am.abandonAudioFocus(afChangeListener);
		isStatusPause = true;
    }
    
    @Override
    public void onResume(){
        super.onResume();
        Config.onResume(this);
        isStatusPause = false;
        
        final AudioManager am = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
        // Transient loss pauses music, regaining focus resumes it, and permanent loss also drops
        // the focus request; other changes, such as ducking, are ignored.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange){
              if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
              {
            	  SACSound.getInstance(getApplicationContext()).deepPauseMusic();
              }
              else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
              {
            	  SACSound.getInstance(getApplicationContext()).deepResumeMusic();
              }
              else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
              {
            	  am.abandonAudioFocus(afChangeListener);
            	  SACSound.getInstance(getApplicationContext()).deepPauseMusic();
              }            
            }};
            am.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        
    }
    
    
    
	@Override
	public void onStop() {
		super.onStop();
        Config.onStop();
	}
    
    @Override
    public void onRestart() {
        super.onRestart();
        Mobage.onRestart();
        // Registers this activity again as a platform listener after Mobage.onRestart.
        setPlatformListener();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Config.onDestroy();
        SACSound.release();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// Music resumes whenever the window regains focus, independently of the audio focus
		// listener.
		if(hasFocus)
		{
			SACSound.getInstance(this).deepResumeMusic();
		}    		
    	super.onWindowFocusChanged(hasFocus);
    }
    
	public void setPlatformListener() {
		Mobage.addPlatformListener(this);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the back key is consumed; every other key returns false.
		boolean push = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back walks the web history only after onCreate has finished and while the layout's
			// web view has not set backkeyToExit; on the first page, or otherwise, it calls finish
			// and so reaches the exit dialog.
			if (isInitializeCompleted && !mLayoutController.getSACLayout().webview.backkeyToExit)
			{
				if (mWebView != null) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						finish();
					}
				} else {
					finish();
				}
			}
			else
			{
				finish();
			}
			push = true;
			break;
		}
		return push;
	}

	@Override
	public void finish()
	{
		// Every finish call, including from the back key, asks for confirmation here;
		// applicationFinish is the path that really ends the activity.
		if(mShowFinishDialog)
		{
			showDialog(FINISH_DIALOG);
		}
		else
		{
			applicationFinish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// OK closes the app; Cancel dismisses the dialog and calls Config.checkLoginStatus instead
		// of closing.
		case FINISH_DIALOG:

			final AlertDialog.Builder finishDialog = new AlertDialog.Builder(this);
			finishDialog.setTitle(getString(getResources().getIdentifier("finish_dialog_title", "string", getPackageName())));
			finishDialog.setMessage(getString(getResources().getIdentifier("finish_dialog_message", "string", getPackageName())));
			finishDialog.setPositiveButton(getResources().getIdentifier("finish_dialog_ok", "string", getPackageName()), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					applicationFinish();
				}
			});
			finishDialog.setNegativeButton(getResources().getIdentifier("finish_dialog_cancel", "string", getPackageName()), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					Config.checkLoginStatus();
				}
			});
			dialog = finishDialog.create();
			break;

		default:
			break;
		}
		return dialog;
	}

	/**
	 * Each header or footer button carries its action as a String tag: an http or https URL in any
	 * letter case, a javascript: URL, or one of the commands back, forward, reload, top,
	 * launchPortal and showBankUI; untagged views and unknown tags do nothing.
	 */
	private class ButtonOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if (v == null || mWebView == null)
				return;
			String data = (String) v.getTag();
			Log.v(TAG, "pushed: " + data);
			if (data == null)
				return;
			if (data.toLowerCase().startsWith("http://") || data.toLowerCase().startsWith("https://")) {
				try {
					String tmpUrl = Config.getInstance(getApplicationContext()).getEndpointURL() + "?url="
							+ URLEncoder.encode(data, "UTF-8");
					mWebView.loadUrl(tmpUrl);
				} catch (Exception e) {
				}
			} else if (data.toLowerCase().startsWith("javascript:")) {
				mWebView.loadUrl(data);
			} else if (data.equals("back")) {
				mWebView.goBack();
			} else if (data.equals("forward")) {
				mWebView.goForward();
			} else if (data.equals("reload")) {
				mWebView.reload();
			} else if (data.equals("top")) {
				// Clears the cache, including files on disk, before loading the endpoint afresh.
				mWebView.clearCache(true);
				mWebView.loadUrl(Config.getInstance(getApplicationContext()).getEndpointURL());
			}
			
			else if (data.equals("launchPortal")) {
				Service.launchPortalApp(new Service.OnDialogComplete() {
					@Override
					public void onDismiss() {
					}
				});
			} else if (data.equals("showBankUI")) {
				Service.showBankUi(new Service.OnDialogComplete() {
					@Override
					public void onDismiss() {
					}
				});
			}
		}

	}
	
	/**
	 * Stops the music with 0f and calls the base finish directly, skipping the confirmation in the
	 * override.
	 */
	public void applicationFinish()	{
		SACSound.getInstance(this).stopMusic(0f);
		super.finish();
	}
	

	@Override
	public void onLoginCancel() {
		// Resetting started lets the endpoint load again once a later login completes.
		started = false;
		showDialog(FINISH_DIALOG);		
	}

	@Override
	public void onLoginComplete(String userId) {
		// ログイン完了
		mLoginCompleted = true;
		checkOnComplete();
	}

	@Override
	public void onLoginError(Error error) {
		Log.e(TAG, "Login error!!" + error);
		started = false;
        String title = getString(getResources().getIdentifier("unable_connect_title", "string", getPackageName()));
        String message = getString(getResources().getIdentifier("unable_connect", "string", getPackageName()));
        // Non-cancelable, so its single button, which closes the app, is the only way out.
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(getResources().getIdentifier("network_dialog_ok", "string", getPackageName())), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	applicationFinish();
                }
            })
            .show();
	}

	@Override
	public void onLoginRequired() {
		started = false;
		// Stops the music while the login dialog is shown; the reset started flag makes the page
		// load after this login completes.
		Mobage.showLoginDialog();
		SACSound.getInstance(this).stopMusic(0f);
        
	}

	@Override
	public void onSplashComplete() {
		mSplashCompleted = true;
        checkOnComplete();
	}

	private void checkOnComplete(){
		Log.v(TAG, "Login checkOnComplete");
		Log.v(TAG, "Login checkOnComplete : mLoginCompleted = " + mLoginCompleted + ", mSplashCompleted = " + mSplashCompleted + ", mDomainListCompleted = " + mDomainListCompleted);
		
        // The call that sets the last of the three flags does the work; earlier calls only log.
        if (mLoginCompleted && mSplashCompleted && mDomainListCompleted) {
            Mobage.hideSplashScreen();
            RemoteNotification.setRemoteNotificationsEnabled(true, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
				@Override
				public void onSuccess() {
					Log.i(TAG, "onSuccess RemoteNotification Enable");
				}				
				@Override
				public void onError(Error arg0) {
					Log.i(TAG, "onError RemoteNotification Enable");
				}
            });
            
            // Splash hiding and notification enabling above run on every call once all flags are
            // set, but the page loads once per start. handleIntent runs first so that a payload
            // from the launching notification is in the policy before the first page loads.
            if (!started) {
                handleIntent(getIntent());

                mWebView.setCookie();
                
                mWebView.loadUrl(Config.getInstance(this.getApplicationContext()).getEndpointURL());

                started = true;
            }
        }
	}

	@Override
	public void onDashboardClose() {
		Config.onDashboardClose();
	}

	@Override
	public void onSwitchAccount() {
		// From now on, finish closes without asking for the rest of this activity's life.
		mShowFinishDialog = false;
		Config.onSwitchAccount(this);
	}
	
}
