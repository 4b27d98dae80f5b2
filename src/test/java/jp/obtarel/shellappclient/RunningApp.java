/*
 * Shared setup for tests of the shell app under Robolectric. Before each test it binds a
 * StandInServer on its fixed port with the domains game.test and .cdn.test, clears the platform
 * user id and two app singletons by reflection, and gives every media source a length. After each
 * test it finishes the app, drives the activity to destroy and stops the server, so the next test
 * can bind the same port. Subclasses call launch() or start(), act through press, button and
 * navigate, and read results back with dialog and title.
 */
package jp.obtarel.shellappclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.mobage.android.Mobage;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.obtarel.shellappclient.local.Config;
import standin.StandInServer;

/** Runs the app against the stand-in server, with nobody logged in to the platform at first. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
	static final String ENDPOINT = "http://127.0.0.1:18080/top";
	static final String LOGIN = "Login (platform stand-in)";
	StandInServer server;
	ActivityController<ShellAppClientActivity> controller;
	ShellAppClientActivity activity;
	MobageWebView webView;

	@Before
	public void startServer() throws Exception {
		// With an empty token map, the server's serviceTokenAuth refuses every token.
		server = new StandInServer(Arrays.asList("game.test", ".cdn.test"), "key", new HashMap<String, String>());
		logOut();
		// Each test has an application of its own, the app's singletons are made anew.
		setStatic(WebViewBridgePolicy.class, "webViewBridgePolicy", null);
		setStatic(Config.class, "sInstance", null);
		// MediaInfo(2000, 0) gives each source a 2000 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	@After
	public void stop() {
		if (activity != null) {
			activity.applicationFinish();
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	void launch() throws Exception {
		controller = Robolectric.buildActivity(ShellAppClientActivity.class).setup();
		activity = controller.get();
		webView = (MobageWebView) get(activity, "mWebView");
	}

	/** Launches, logs in through the platform's dialog and waits for the start page. */
	void start() throws Exception {
		launch();
		waitFor(() -> dialog(LOGIN) != null);
		press(dialog(LOGIN), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Every 20 ms it idles the main looper and then tests the condition; the sleep lets work
		// on other threads, such as server replies, move on. It fails after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
		}
		fail("timed out");
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The newest dialog showing with that title, or null. */
	static AlertDialog dialog(String title) {
		// Searches newest first and skips dismissed dialogs; String.valueOf turns a missing title
		// into "null", which matches no caller's title.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog dialog = ShadowDialog.getShownDialogs().get(i);
			if (dialog.isShowing() && dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	static String title() {
		// Unlike dialog(String), nothing here checks that the latest dialog is still showing.
		return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getTitle());
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs whatever the click posted to the main looper before the caller checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	View button(String tag) {
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** What the page asks for, as the WebView hands it on. */
	boolean navigate(String url) {
		// Calls the app's WebViewClient as the WebView would for a link; true means the app took
		// the URL instead of letting the WebView load it.
		boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	static void logOut() throws Exception {
		setStatic(Mobage.class, "sUserId", null);
	}

	static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object get(Object owner, String name) throws Exception {
		// getDeclaredField on the runtime class finds only fields declared on that class itself,
		// not fields inherited from a superclass.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
