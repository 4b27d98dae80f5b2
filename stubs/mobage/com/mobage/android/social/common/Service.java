/*
 * Stand-in for the social platform SDK's Service (the SDK is not served): each platform screen is
 * a dialog that says what it stands for. The bank is unpaid: a balance of nothing, no purchase.
 */
package com.mobage.android.social.common;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mobage.android.Mobage;

public class Service {
	public interface OnDialogComplete {
		void onDismiss();
	}

	public static void showBankUi(OnDialogComplete onComplete) {
		show(Mobage.dialog("Bank (platform stand-in)", "Balance: 0. No purchase can be made here."), onComplete);
	}

	public static void openUserProfile(String userId, OnDialogComplete onComplete) {
		show(Mobage.dialog("User profile (platform stand-in)", "User " + userId), onComplete);
	}

	public static void launchPortalApp(OnDialogComplete onComplete) {
		AlertDialog.Builder portal = Mobage.dialog("Portal (platform stand-in)", "The platform's portal app.");
		portal.setNeutralButton("Switch account", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Mobage.switchAccount();
			}
		});
		show(portal, onComplete);
	}

	/** documentType: "contact", "legal" or "agreement". */
	public static void openDocument(String documentType, OnDialogComplete onComplete) {
		show(Mobage.dialog("Document (platform stand-in)", "The " + documentType + " document."), onComplete);
	}

	private static void show(AlertDialog.Builder builder, final OnDialogComplete onComplete) {
		builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onComplete.onDismiss();
				Mobage.dashboardClosed();
			}
		}).show();
	}
}
