/*
 * Stand-in for the social platform SDK's Mobage class (the SDK is not served). It signs in one
 * stand-in user through a plain dialog, reports to the platform listeners on the main thread,
 * and shows a dialog in place of each platform screen. It passes no real sign-in.
 */
package com.mobage.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class Mobage {
	/** The id of the stand-in user that the login dialog signs in. */
	public static final String STAND_IN_USER_ID = "10001";

	public interface PlatformListener {
		void onLoginComplete(String userId);
		void onLoginRequired();
		void onLoginCancel();
		void onLoginError(Error error);
		void onSplashComplete();
		void onDashboardClose();
		void onSwitchAccount();
	}

	public interface OnLogoutComplete {
		void onSuccess();
		void onCancel();
	}

	private interface Event {
		void send(PlatformListener listener);
	}

	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final LinkedHashSet<PlatformListener> sListeners = new LinkedHashSet<PlatformListener>();
	private static String sUserId = null;

	/** Initialises the platform for the app; the splash ends right after. */
	public static void initialize(Activity activity) {
		post(new Event() {
			public void send(PlatformListener listener) {
				listener.onSplashComplete();
			}
		});
	}

	public static void registerTick() {
	}

	public static void onPause() {
	}

	public static void onRestart() {
	}

	public static void hideSplashScreen() {
	}

	public static void addPlatformListener(PlatformListener listener) {
		sListeners.add(listener);
	}

	public static void checkLoginStatus() {
		final String userId = sUserId;
		post(new Event() {
			public void send(PlatformListener listener) {
				if (userId != null) {
					listener.onLoginComplete(userId);
				} else {
					listener.onLoginRequired();
				}
			}
		});
	}

	public static void showLoginDialog() {
		dialog("Login (platform stand-in)", "Log in as the stand-in user " + STAND_IN_USER_ID + "?")
			.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sUserId = STAND_IN_USER_ID;
					checkLoginStatus();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					post(new Event() {
						public void send(PlatformListener listener) {
							listener.onLoginCancel();
						}
					});
				}
			})
			.show();
	}

	public static void showLogoutDialog(final OnLogoutComplete onComplete) {
		dialog("Logout (platform stand-in)", "Log out user " + sUserId + "?")
			.setPositiveButton("Log out", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sUserId = null;
					onComplete.onSuccess();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onComplete.onCancel();
				}
			})
			.show();
	}

	/** A dialog over the newest activity, that can only be closed by its buttons. */
	public static AlertDialog.Builder dialog(String title, String message) {
		return new AlertDialog.Builder(ActivityStack.getInstance().top())
			.setTitle(title).setMessage(message).setCancelable(false);
	}

	/** A platform screen was closed. */
	public static void dashboardClosed() {
		post(new Event() {
			public void send(PlatformListener listener) {
				listener.onDashboardClose();
			}
		});
	}

	/** The stand-in user leaves, so that another account logs in. */
	public static void switchAccount() {
		sUserId = null;
		post(new Event() {
			public void send(PlatformListener listener) {
				listener.onSwitchAccount();
			}
		});
	}

	/** Sends the event to each listener on the main thread, past listeners that are closing. */
	private static void post(final Event event) {
		sHandler.post(new Runnable() {
			public void run() {
				for (PlatformListener listener : new ArrayList<PlatformListener>(sListeners)) {
					if (listener instanceof Activity && ((Activity) listener).isFinishing()) {
						sListeners.remove(listener);
					} else {
						event.send(listener);
					}
				}
			}
		});
	}
}
