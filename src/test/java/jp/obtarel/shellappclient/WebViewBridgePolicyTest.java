package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.mobage.android.social.common.RemoteNotification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class WebViewBridgePolicyTest extends RunningApp {
	/**
	 * Filled only in tests that set ShadowMediaPlayer's create listener.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	private boolean command(String command) {
		return navigate("shellapp:///shellapp/" + command);
	}

	private State music() {
		// Throws when the list is empty, so call it only after some sound has started.
		return shadowOf(players.get(players.size() - 1)).getState();
	}

	@Test
	public void headerAndFooterCommandsSwitchOrHideTheBars() throws Exception {
		start();
		assertTrue(command("setheaderlayout?name=game"));
		assertTrue(button("javascript:window.scrollTo(0, 0)").isShown());
		// The game header replaces the default bar's views, so its back button is gone from the
		// tree, not merely hidden.
		assertNull(button("back"));
		// An unknown name leaves the current header in place.
		command("setheaderlayout?name=nosuchbar");
		assertTrue(button("javascript:window.scrollTo(0, 0)").isShown());
		command("setheaderlayout?name=undefined");
		assertFalse(button("top").isShown());
		// The shop footer has the bank button but not the portal one, and a footer command without
		// a name hides the footer.
		command("setfooterlayout?name=shop");
		assertTrue(button("showBankUI").isShown());
		assertNull(button("launchPortal"));
		command("setfooterlayout");
		assertFalse(button("showBankUI").isShown());
	}

	@Test
	public void platformCommandsOpenThePlatformScreens() throws Exception {
		start();
		command("showbankui");
		assertEquals("Balance: 0. No purchase can be made here.", String.valueOf(shadowOf(dialog()).getMessage()));
		command("opendocument?pageType=legal");
		assertEquals("The legal document.", String.valueOf(shadowOf(dialog()).getMessage()));
		command("openuserprofile?userId=mobage:jp:42");
		assertEquals("User 42", String.valueOf(shadowOf(dialog()).getMessage()));
		command("showlogoutdialog");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// After logging out through the dialog, closing the dashboard finds nobody logged in and
		// asks for login again once the looper runs.
		activity.onDashboardClose();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LOGIN, title());
	}

	@Test
	public void openUrlWithBrowserOpensOnlyWebUrls() throws Exception {
		start();
		// A javascript: URL starts nothing; only a web URL goes out as ACTION_VIEW.
		command("openurlwithbrowser?url=javascript%3Aalert(1)");
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		command("openurlwithbrowser?url=http%3A%2F%2Fnews.test%2F");
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news.test/", browser.getDataString());
	}

	@Test
	public void soundCommandsPlayPauseResumeAndStop() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		start();
		command("soundeffect_play?soundId=se01.wav");
		assertEquals(State.STARTED, music());
		// A loop value that isn't a number is still accepted, but no player is made for it.
		assertTrue(command("music_play?musicId=bgm01.mp3&duration=1&loop=abc"));
		assertEquals(1, players.size());
		// A fractional duration with loop=1 makes a second player, which loops.
		command("music_play?musicId=bgm01.mp3&duration=0.5&loop=1");
		assertEquals(State.STARTED, music());
		assertTrue(players.get(1).isLooping());
		command("music_pause");
		assertEquals(State.PAUSED, music());
		command("music_resume");
		assertEquals(State.STARTED, music());
		// duration=undefined still stops the music, and the released player ends in END.
		command("music_stop?duration=undefined");
		assertEquals(State.END, music());
	}

	@Test
	public void audioFocusAndLifecyclePauseOnlyWhatTheAppPaused() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		start();
		ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
		command("music_play?musicId=bgm01&duration=0&loop=1");
		// Pausing the activity pauses the music and gives up audio focus.
		controller.pause();
		assertEquals(State.PAUSED, music());
		assertTrue(audio.getLastAbandonedAudioFocusListener() != null);
		controller.resume();
		// Resuming asks for focus again, and the listener from that request is driven by hand
		// below.
		AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
		// Music the app paused on its own resumes once the window has focus.
		activity.onWindowFocusChanged(true);
		assertEquals(State.STARTED, music());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(State.PAUSED, music());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(State.STARTED, music());
		// A lasting loss pauses the music and abandons focus with the same listener.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(State.PAUSED, music());
		assertEquals(focus, audio.getLastAbandonedAudioFocusListener());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// Once the page itself pauses the music, neither a pause and resume nor regained focus
		// starts it again.
		command("music_pause");
		controller.pause().resume();
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		activity.onWindowFocusChanged(true);
		assertEquals(State.PAUSED, music());
	}

	@Test
	public void pushesReachThePageAndTheStatusBarWhilePaused() throws Exception {
		start();
		WebViewBridgePolicy policy = WebViewBridgePolicy.getInstance(activity);
		// Sent to the app's own package; gift is not one of the message's fields, so it goes under
		// extras.
		Intent push = new Intent(RemoteNotification.ACTION).setPackage(activity.getPackageName())
				.putExtra("message", "It's on").putExtra("collapseKey", "c1").putExtra("style", "normal")
				.putExtra("iconUrl", "http://game.test/i.png").putExtra("gift", "7");
		activity.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		// While the activity is resumed, the push goes into the preset script with its apostrophe
		// escaped, and no notification is posted.
		assertTrue(policy.getPresetJS(), policy.getPresetJS().contains(
				"{message:'It\\'s on', collapseKey:'c1', style:'normal', iconUrl:'http://game.test/i.png', extras:{'gift': '7'}};"));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		// While the activity is paused, the same push becomes a status bar notification instead.
		controller.pause();
		activity.sendBroadcast(push.putExtra("message", "Later"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Later", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
		// A new intent with a message extra reaches the preset script as well.
		controller.newIntent(new Intent(activity, ShellAppClientActivity.class).putExtra("message", "Opened"));
		assertTrue(policy.getPresetJS().contains("{message:'Opened'"));
	}
}
