/*
 * A single shared instance keeps one music track plus any number of one-shot effects, each looked
 * up as a raw resource by name. Volume fades are stepped by a Runnable on a main-looper Handler,
 * and every path that drops the track cancels that Runnable first. Two pause flags record which
 * side paused the track, so each kind of resume undoes only its own pause.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** 効果音とBGMを鳴らします。名前はrawリソースの名前(拡張子なし)です。 **/
public class SACSound {
	private static final String TAG = SACSound.class.getSimpleName();
	private static final int FADE_STEP_MSEC = 100;
	private static SACSound sInstance = null;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mMusic = null;
	/** Paused by the page: only the page resumes it. */
	private boolean mPaused = false;
	/** Paused by the app: a deep resume resumes it. */
	private boolean mDeepPaused = false;
	private Runnable mFade = null;

	private SACSound(Context context) {
		mContext = context;
	}

	public static synchronized SACSound getInstance(Context context) {
		if (sInstance == null) {
			// Holds the application context, so the singleton keeps no activity alive.
			sInstance = new SACSound(context.getApplicationContext());
		}
		return sInstance;
	}

	public static synchronized void release() {
		if (sInstance != null) {
			// The next getInstance after this builds a fresh instance.
			sInstance.releaseMusic();
			sInstance = null;
		}
	}

	public void playSE(String name) {
		MediaPlayer se = open(name);
		if (se == null) return;
		se.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Each effect owns its own player and frees it when playback completes.
				mp.release();
			}
		});
		se.start();
	}

	/** Plays the music in place of the one playing, fading in; it repeats unless loop is 0. */
	public void playMusic(String name, float secDuration, int loop) {
		releaseMusic();
		MediaPlayer music = open(name);
		if (music == null) return;
		music.setLooping(loop != 0);
		mMusic = music;
		// With secDuration of at least 0.1 s the volume is set to 0 before start. A shorter
		// duration gives 0 steps, and the track starts at the player's normal volume.
		fade(0f, 1f, secDuration, false);
		music.start();
	}

	/** Fades out over secDuration seconds and stops; 0 stops at once. */
	public void stopMusic(float secDuration) {
		if (mMusic == null) return;
		// A track that is not playing, such as a paused one, is released at once rather than
		// faded.
		if (secDuration <= 0f || !mMusic.isPlaying()) {
			releaseMusic();
		} else {
			fade(1f, 0f, secDuration, true);
		}
	}

	public void pauseMusic() {
		if (mMusic == null) return;
		if (mMusic.isPlaying()) mMusic.pause();
		mPaused = true;
		// Clearing the deep flag means a later deepResumeMusic leaves a page-paused track silent.
		mDeepPaused = false;
	}

	public void resumeMusic() {
		if (mMusic == null || !mPaused) return;
		mPaused = false;
		mMusic.start();
	}

	public void deepPauseMusic() {
		// Only a playing track is deep-paused, so a track already paused by pauseMusic keeps its
		// flag and waits for resumeMusic.
		if (mMusic == null || !mMusic.isPlaying()) return;
		mMusic.pause();
		mDeepPaused = true;
	}

	public void deepResumeMusic() {
		if (mMusic == null || !mDeepPaused) return;
		mDeepPaused = false;
		mMusic.start();
	}

	private MediaPlayer open(String name) {
		int resId = mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName());
		if (resId == 0) {
			Log.w(TAG, "No sound named " + name);
			return null;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			// prepare is synchronous, so open blocks until the player is ready; if setup fails,
			// the player is released and null is returned.
			player.setDataSource(mContext, Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resId));
			player.prepare();
			return player;
		} catch (Exception e) {
			Log.w(TAG, "Cannot play " + name, e);
			player.release();
			return null;
		}
	}

	private void releaseMusic() {
		cancelFade();
		if (mMusic != null) {
			mMusic.release();
			mMusic = null;
		}
		mPaused = false;
		mDeepPaused = false;
	}

	private void cancelFade() {
		if (mFade != null) mHandler.removeCallbacks(mFade);
		mFade = null;
	}

	/** Steps the music's volume from one level to another, then stops it if asked. */
	private void fade(final float from, final float to, float secDuration, final boolean stopAtEnd) {
		cancelFade();
		final MediaPlayer music = mMusic;
		// Steps are 100 ms each: 2.0 s gives 20 steps, and when fading in, step 5 sets the volume
		// to 0 + 1 * 5 / 20 = 0.25.
		final int steps = (int) (secDuration * 1000 / FADE_STEP_MSEC);
		if (music == null || steps <= 0) return;
		music.setVolume(from, from);
		mFade = new Runnable() {
			int step = 0;

			@Override
			public void run() {
				step++;
				float volume = from + (to - from) * step / steps;
				music.setVolume(volume, volume);
				if (step < steps) {
					mHandler.postDelayed(this, FADE_STEP_MSEC);
				} else {
					// The last step clears mFade before releaseMusic, so cancelFade there finds
					// nothing left to remove.
					mFade = null;
					if (stopAtEnd) releaseMusic();
				}
			}
		};
		mHandler.postDelayed(mFade, FADE_STEP_MSEC);
	}
}
