package com.ixsavik.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short alarm sounds: each raw resource is loaded under the caller's own sound id.
 */
public class Music {
	private Context context;
	private SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	private SparseIntArray sounds = new SparseIntArray();

	public Music(Context context) {
		this.context = context;
	}

	public void loadSfx(int rawId, int soundId) {
		sounds.put(soundId, soundPool.load(context, rawId, 1));
	}

	/**
	 * loop: 0 plays once, -1 repeats until stopped.
	 */
	public void play(int soundId, int loop) {
		soundPool.play(sounds.get(soundId), 1, 1, 1, loop, 1f);
	}
}
