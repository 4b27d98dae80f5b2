/*
 * Robolectric tests drive CloudClientUser and YeePayCloudClientUser through whole logins against a
 * local StandInServer, with AccountManager's interactive login replaced by the InteractiveLogin
 * shadow. Each test records every message the user sends to a main-thread handler, then polls with
 * until, which idles the main looper so that posted callbacks and messages are delivered, and
 * compares the sequence of what codes. The server accepts KEY and maps tok-a to user-a and tok-b
 * to user-b.
 */
package com.huawei.cloudplus.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudClientUserTest.InteractiveLogin.class)
public class CloudClientUserTest {
	static final String TYPE = "com.huawei.cloud", KEY = "good-key";
	/**
	 * What the interactive login answers (null: the user cancels; empty: the authenticator
	 * fails) and what it was asked for.
	 */
	static Bundle answer;
	/**
	 * Volatile, so the polling loop sees a write made on whatever thread calls the shadow.
	 */
	static volatile String asked;

	@Implements(AccountManager.class)
	public static class InteractiveLogin extends ShadowAccountManager {
		@Implementation
		protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
				String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
				AccountManagerCallback<Bundle> callback, Handler handler) {
			// Recorded as accountType/authTokenType; awaitInteractiveLogin expects the package
			// name as the token type.
			asked = accountType + "/" + authTokenType;
			// Copied at call time, so changing answer later does not alter a login already
			// started.
			final Bundle result = answer;
			AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
				public boolean cancel(boolean b) { return false; }
				public boolean isCancelled() { return result == null; }
				public boolean isDone() { return true; }
				public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
					if (result == null) throw new OperationCanceledException();
					if (result.isEmpty()) throw new AuthenticatorException();
					return result;
				}
				public Bundle getResult(long t, TimeUnit u) throws OperationCanceledException, AuthenticatorException { return getResult(); }
			};
			// The callback is only posted, so it runs when until idles the main looper.
			handler.post(() -> callback.run(future));
			return future;
		}
	}

	final List<Message> got = new ArrayList<>();
	final Account alice = new Account("alice", TYPE);
	Activity activity;
	Handler handler;
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		answer = null;
		asked = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) { got.add(Message.obtain(m)); }
		};
		server = new StandInServer(List.of("127.0.0.1"), KEY, Map.of("tok-a", "user-a", "tok-b", "user-b"));
	}

	@After
	public void tearDown() {
		// The flag is static and would otherwise carry over into later tests.
		BaseHelper.isCancel = false;
		if (server != null) server.stop();
	}

	void addAlice(String token) {
		shadowOf(AccountManager.get(activity)).addAccount(alice);
		// The token is stored under the package name as its token type, the same type the
		// interactive login is asked for.
		AccountManager.get(activity).setAuthToken(alice, activity.getPackageName(), token);
	}

	static void answerWith(String name, String token) {
		answer = new Bundle();
		answer.putString(AccountManager.KEY_ACCOUNT_NAME, name);
		answer.putString(AccountManager.KEY_ACCOUNT_TYPE, TYPE);
		answer.putString(AccountManager.KEY_AUTHTOKEN, token);
	}

	CloudClientUser user() { return new CloudClientUser(activity, handler); }

	void until(BooleanSupplier done) throws InterruptedException {
		// Polls for at most ten seconds, 20 ms apart; the failure message lists the what codes
		// received so far.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out; got " + whats(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	Message await(int what) throws InterruptedException {
		until(() -> got.stream().anyMatch(m -> m.what == what));
		return got.stream().filter(m -> m.what == what).findFirst().get();
	}

	List<Integer> whats() {
		List<Integer> w = new ArrayList<>();
		for (Message m : got) w.add(m.what);
		return w;
	}

	void assertUser(Message m, String name, String id) {
		assertEquals(name, m.getData().getString("userName"));
		assertEquals(id, m.getData().getString("userId"));
	}

	void awaitInteractiveLogin() throws InterruptedException {
		until(() -> asked != null);
		assertEquals(TYPE + "/" + activity.getPackageName(), asked);
	}

	@Test
	public void knownTokenLogsIn() throws Exception {
		// The server knows tok-a, so the stored token is enough: one message 1 and no interactive
		// login.
		addAlice("tok-a");
		user().getLoginAccount("dev-1", "serial-1", "1", KEY);
		assertUser(await(1), "alice", "user-a");
		assertEquals(Arrays.asList(1), whats());
		assertNull(asked);
	}

	@Test
	public void refusedSignatureGives11AndUnreachableServerGives2() throws Exception {
		addAlice("tok-a");
		// A wrong signing key makes the server refuse the signature, reported as 11 with "Check
		// fail"; a stopped server then gives 2.
		user().getLoginAccount("dev-1", "serial-1", "1", "bad-key");
		assertEquals("Check fail", await(11).obj);
		server.stop();
		// Cleared so that tearDown does not stop the server twice.
		server = null;
		user().getLoginAccount("dev-1", "serial-1", "1", KEY);
		await(2);
		assertEquals(Arrays.asList(11, 2), whats());
	}

	@Test
	public void noAccountLogsInInteractively() throws Exception {
		// With no account stored, the user first reports 4 and 10 and then logs bob in through the
		// interactive login.
		answerWith("bob", "tok-b");
		user().getLoginAccount("dev-1", "serial-1", "1", KEY);
		assertUser(await(1), "bob", "user-b");
		awaitInteractiveLogin();
		assertEquals(Arrays.asList(4, 10, 1), whats());
		assertEquals("Not Logging!", got.get(0).obj);
		assertEquals("afterLogin", got.get(1).obj);
	}

	@Test
	public void failedInteractiveLoginGives2() throws Exception {
		// An empty answer makes getResult throw AuthenticatorException, which both users report as
		// 2 after 4.
		answer = new Bundle();
		user().getLoginAccount("dev-1", "serial-1", "1", KEY);
		assertEquals("AuthenticatorException", await(2).obj);
		new YeePayCloudClientUser(activity, handler, "sandbox").getLoginAccount("dev-1", "serial-1", "1", KEY);
		until(() -> got.size() == 4);
		assertEquals(Arrays.asList(4, 2, 4, 2), whats());
	}

	@Test
	public void rejectedTokenIsInvalidatedAndLoginStarts() throws Exception {
		// The server does not know "stale", so the token is invalidated and the interactive login
		// starts.
		addAlice("stale");
		user().getLoginAccount("dev-1", "serial-1", "1", KEY);
		assertEquals("Not Logging!", await(4).obj);
		awaitInteractiveLogin();
		assertNull(AccountManager.get(activity).peekAuthToken(alice, activity.getPackageName()));
	}

	@Test
	public void switchAccountLogsInInteractively() throws Exception {
		addAlice("tok-a");
		answerWith("bob", "tok-b");
		// A switch goes to the interactive login even though alice's token is valid, and reports
		// 10 and then 1.
		user().getSwitchAccount("dev-1", "serial-1", "1", KEY);
		assertUser(await(1), "bob", "user-b");
		awaitInteractiveLogin();
		assertEquals(Arrays.asList(10, 1), whats());
	}

	@Test
	public void yeePayReportsThroughItsCallbackAndSendsEnv() throws Exception {
		YeePayCloudClientUser yeePay = new YeePayCloudClientUser(activity, handler, "sandbox");
		// answer is null here, so the interactive login is cancelled; the test expects 3 to follow
		// 4.
		yeePay.getLoginAccount("dev-1", "serial-1", "1", KEY);
		assertEquals("Not Logging!", await(4).obj);
		await(3);
		awaitInteractiveLogin();
		addAlice("tok-a");
		yeePay.getLoginAccount("dev-1", "serial-1", "1", KEY);
		// YeePay puts the account name in obj rather than in a Bundle.
		assertEquals("alice", await(1).obj);
		// server.received is keyed by request path, and each call TradeServer makes with flag true
		// adds env.
		assertEquals("sandbox", server.received.get("/account/serviceTokenAuth").get("env"));
		yeePay.getLoginAccount("dev-1", "serial-1", "1", "bad-key");
		assertEquals("Check fail", await(11).obj);
		assertEquals("sandbox", server.received.get("/account/getDevelopSign").get("env"));
		assertEquals(Arrays.asList(4, 3, 1, 11), whats());
	}

	@Test
	public void cancelFlagSilencesTheLogin() throws Exception {
		BaseHelper.isCancel = true;
		answerWith("bob", "tok-b");
		user().getLoginAccount("dev-1", "serial-1", "1", KEY);
		// Waits until the token check has reached the server, then idles 500 ms more; with
		// isCancel set, no message may arrive.
		until(() -> server.received.containsKey("/account/serviceTokenAuth"));
		long end = System.currentTimeMillis() + 500;
		until(() -> System.currentTimeMillis() > end);
		assertEquals(Arrays.asList(), whats());
	}
}
