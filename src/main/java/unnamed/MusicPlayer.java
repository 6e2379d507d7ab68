/*
 * Wraps at most one MediaPlayer at a time for a single chosen file. setSource only records the
 * path. prepare replaces any current player with a new one that starts itself once ready, and stop
 * releases it. The public player field is null whenever nothing is loaded.
 */
package unnamed;

import android.media.MediaPlayer;
import android.text.TextUtils;

/**
 * Plays one music file with android.media.MediaPlayer, for the MV panel's music list.
 * setSource picks the file, prepare loads it and starts playing once it is ready, and stop ends
 * playback and releases the player.
 */
public class MusicPlayer {
	public MediaPlayer player = null;
	public String source = null;

	public MusicPlayer() {
	}

	public void setSource(String path) {
		source = path;
	}

	/**
	 * Any earlier playback is stopped first. The file is prepared asynchronously and starts as soon
	 * as it is ready; the listener, when given, is told after the start. A missing or unreadable
	 * file leaves nothing playing.
	 */
	public void prepare(final MediaPlayer.OnPreparedListener listener) {
		stop();
		// stop has already run, so an empty or null source simply leaves nothing playing.
		if (TextUtils.isEmpty(source)) return;
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(source);
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer p) {
					p.start();
					if (listener != null) listener.onPrepared(p);
				}
			});
			mp.prepareAsync();
			// player is assigned only after setDataSource and prepareAsync succeed, so a failed
			// prepare never leaves a half-built player for stop to touch; the catch releases that
			// one itself.
			player = mp;
		} catch (Exception e) {
			e.printStackTrace();
			mp.release();
		}
	}

	public void stop() {
		if (player == null) return;
		try {
			if (player.isPlaying()) player.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		player.release();
		player = null;
	}
}
