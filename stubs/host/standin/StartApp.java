/*
 * The host's part of a start: Robolectric stands in for the device. It starts the stand-in
 * server, launches ShellAppClientActivity through the app's own classes and manifest, and prints
 * what a person sees as the app comes up; it presses the login dialog's "Log in" as the person.
 * Run: mvn -q test -Dtest=StartApp
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

import jp.obtarel.shellappclient.ShellAppClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private final Set<Dialog> seen = new HashSet<Dialog>();

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.startDefault();
		try {
			// The device plays every sound the app has.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
			ShellAppClientActivity activity = Robolectric.buildActivity(ShellAppClientActivity.class).setup().get();
			ViewGroup content = activity.findViewById(android.R.id.content);
			printBars((ViewGroup) content.getChildAt(0));
			ShadowWebView webView = null;
			for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idle();
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (seen.add(dialog)) print(dialog);
				}
				webView = findWebView(content);
				if (webView != null && webView.getLastLoadedUrl() != null) break;
				Thread.sleep(50);
			}
			System.out.println("WebView loads: " + (webView == null ? null : webView.getLastLoadedUrl()));
		} finally {
			server.stop();
		}
	}

	private void print(Dialog dialog) {
		if (dialog instanceof ProgressDialog) {
			System.out.println("Dialog: " + shadowOf((ProgressDialog) dialog).getMessage());
			return;
		}
		AlertDialog alert = (AlertDialog) dialog;
		StringBuilder line = new StringBuilder("Dialog: " + shadowOf(alert).getTitle() + " - " + shadowOf(alert).getMessage());
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			Button button = alert.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE) line.append(" [").append(button.getText()).append("]");
		}
		System.out.println(line);
		if ("Log in".equals(String.valueOf(alert.getButton(AlertDialog.BUTTON_POSITIVE).getText()))) {
			System.out.println("(the person presses Log in)");
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
	}

	/** Prints each bar shown, header (at the top) or footer, with its buttons' words and tags. */
	private static void printBars(ViewGroup base) {
		for (int i = 0; i < base.getChildCount(); i++) {
			View child = base.getChildAt(i);
			if (child instanceof LinearLayout && child.isShown()) {
				boolean top = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity == Gravity.TOP;
				StringBuilder line = new StringBuilder(top ? "Header:" : "Footer:");
				for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
					View button = ((ViewGroup) child).getChildAt(j);
					line.append(" [").append(((Button) button).getText()).append(" = ").append(button.getTag()).append("]");
				}
				System.out.println(line);
			}
		}
	}

	private static ShadowWebView findWebView(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof android.webkit.WebView) return shadowOf((android.webkit.WebView) child);
			if (child instanceof ViewGroup) {
				ShadowWebView found = findWebView((ViewGroup) child);
				if (found != null) return found;
			}
		}
		return null;
	}
}
