/*
 * Tests ShellAppClientActivity end to end against the StandInServer that RunningApp sets up.
 * Covered are the start sequence (loading dialog, domain list, login, first page), the dialogs for
 * network and login events, and the back key. Also covered are the header and footer buttons,
 * which URLs stay in the WebView, the script injected after a page loads, and account switching.
 */
package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import com.mobage.android.Error;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class ShellAppClientActivityTest extends RunningApp {
	@Test
	public void startLoadsTheEndpointOnceAfterSplashLoginAndDomainList() throws Exception {
		launch();
		// The cookie is already set for the server's host when launch() returns.
		assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1:18080").contains("SP_SDK_SHELLAPP_VERSION=1.0"));
		assertTrue(button("back").isShown());
		assertTrue(button("showBankUI").isShown());
		// The first dialog shown is the loading one. It must close, and the login dialog must
		// appear, before anything is loaded.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Now Loading", String.valueOf(shadowOf(loading).getMessage()));
		waitFor(() -> !loading.isShowing() && dialog(LOGIN) != null);
		assertNull(shadowOf(webView).getLastLoadedUrl());
		press(dialog(LOGIN), AlertDialog.BUTTON_POSITIVE);
		assertEquals(ENDPOINT, shadowOf(webView).getLastLoadedUrl());
		// Marks the WebView so that a second load of the endpoint would show; repeating the splash
		// and login callbacks must not load it again.
		webView.loadUrl("about:blank");
		activity.onSplashComplete();
		activity.onLoginComplete("10001");
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void domainListFailureShowsTheNetworkDialogWhoseOkCloses() throws Exception {
		// With the server down, the domain list can't be fetched.
		server.stop();
		launch();
		waitFor(() -> dialog("Network error") != null);
		AlertDialog network = dialog("Network error");
		assertEquals("Could not reach the server. Please check your connection and try again later.", String.valueOf(shadowOf(network).getMessage()));
		assertEquals("OK", String.valueOf(network.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
		press(network, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginEventsShowTheirDialogs() throws Exception {
		start();
		activity.onLoginCancel();
		assertEquals("Exit", title());
		activity.onLoginRequired();
		assertEquals(LOGIN, title());
		activity.onLoginError(new Error(1, "down"));
		assertEquals("Unable to connect", title());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWalksTheHistoryThenAsksToFinish() throws Exception {
		start();
		// While the WebView can go back, the back key steps back through its history instead of
		// asking to exit.
		shadowOf(webView).setCanGoBack(true);
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		((LayoutController) get(activity, "mLayoutController")).getSACLayout().webview.backkeyToExit = true;
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, null));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals("Exit", title());
		// Cancelling the exit dialog while nobody is logged in brings up the login dialog and
		// keeps the app open.
		logOut();
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertEquals(LOGIN, title());
		shadowOf(webView).setCanGoBack(false);
		((LayoutController) get(activity, "mLayoutController")).getSACLayout().webview.backkeyToExit = false;
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		assertEquals("Exit", title());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void barButtonsDoWhatTheirTagsSay() throws Exception {
		start();
		ShadowWebView web = shadowOf(webView);
		// Two history entries, so the back and forward buttons have somewhere to go.
		web.pushEntryToHistory("a");
		web.pushEntryToHistory("b");
		button("http://127.0.0.1:18080/news").performClick();
		// A button whose tag is a URL sends that URL, encoded, to the endpoint as its url query
		// parameter.
		assertEquals(ENDPOINT + "?url=http%3A%2F%2F127.0.0.1%3A18080%2Fnews", web.getLastLoadedUrl());
		button("back").performClick();
		button("forward").performClick();
		button("reload").performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals(1, web.getReloadInvocations());
		button("top").performClick();
		assertTrue(web.wasClearCacheCalled());
		assertEquals(ENDPOINT, web.getLastLoadedUrl());
		button("launchPortal").performClick();
		assertEquals("Portal (platform stand-in)", title());
		button("showBankUI").performClick();
		assertEquals("Bank (platform stand-in)", title());
		// Switching to the game header puts up its scroll button, whose javascript: tag is loaded
		// exactly as written.
		navigate("shellapp:///shellapp/setheaderlayout?name=game");
		button("javascript:window.scrollTo(0, 0)").performClick();
		assertEquals("javascript:window.scrollTo(0, 0)", web.getLastLoadedUrl());
	}

	@Test
	public void navigationKeepsToTheDomainList() throws Exception {
		start();
		assertFalse(navigate("http://game.test/page"));
		assertFalse(navigate("https://www.game.test/page"));
		assertFalse(navigate("http://img.cdn.test/a.png"));
		// The app takes any other host and opens it with an ACTION_VIEW intent.
		assertTrue(navigate("http://elsewhere.test/"));
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://elsewhere.test/", browser.getDataString());
		// The app takes bridge commands too, and the name undefined hides the header.
		assertTrue(navigate("shellapp:///shellapp/setheaderlayout?name=undefined"));
		assertFalse(button("back").isShown());
	}

	@Test
	public void presetJsCarriesTheLayoutAppAndDevice() throws Exception {
		start();
		// Finishing a page makes the app load its preset script as a javascript: URL carrying the
		// layout size and the app's version and market values.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, ENDPOINT);
		String js = shadowOf(webView).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript: "));
		for (String part : new String[] { "getHeight = function() {     return 416;", "getWidth = function() {     return 320;",
				"getVersionName = function() {     return '1.0';", "getVersionCode = function() {     return 1;",
				"getMarketCode = function() {     return 'GP';", "getRuntimeVersion = function() {     return '1.0';" }) {
			assertTrue(part, js.contains(part));
		}
		// The unique id must not be empty.
		assertFalse(js.contains("getUniqueId = function() {     return '';"));
	}

	@Test
	public void switchAccountRestartsWithoutAskingAndClosedDialogsCheckTheLogin() throws Exception {
		start();
		// Opens a dialog; logging out before it is closed shows that closing a dialog checks the
		// login.
		button("showBankUI").performClick();
		logOut();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(LOGIN, title());
		Dialog login = dialog();
		// Switching account finishes the activity and starts it anew without putting up another
		// dialog.
		activity.onSwitchAccount();
		assertTrue(activity.isFinishing());
		assertEquals(login, dialog());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShellAppClientActivity.class.getName(), restart.getComponent().getClassName());
	}
}
