package com.alvobex.mercenary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.alvobex.game.patapon.R;

/**
 * The game's shared services: settings, clipped drawing, sounds and music. MainActivity makes the
 * one instance.
 */
public class GameManager {
    /** The game's settings. */
    public static class Config {
        /** Extra vertical offset, in pixels, of sprites that need one. */
        public int offsetY = 0;
    }

    private static GameManager instance = null;
    private static final Config config = new Config();

    private final Context context;
    final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    /** Sound index to the SoundPool's sample id. */
    private final SparseIntArray sounds = new SparseIntArray();
    MediaPlayer music = null;

    public GameManager(Context context) {
        this.context = context;
        sounds.put(6, soundPool.load(context, R.raw.sound_6, 1));
        instance = this;
    }

    public static GameManager getInstance() {
        return instance;
    }

    public static Config getConfig() {
        return config;
    }

    /** Draws the w*h window of bitmap that starts at srcX, srcY at x, y. */
    public void drawClipped(Canvas canvas, int x, int y, int w, int h, Bitmap bitmap, int srcX, int srcY) {
        canvas.drawBitmap(bitmap, new Rect(srcX, srcY, srcX + w, srcY + h), new Rect(x, y, x + w, y + h), null);
    }

    public void playSound(int index) {
        soundPool.play(sounds.get(index), 1f, 1f, 1, 0, 1f);
    }

    public void playMusic(int resId, boolean loop) {
        stopMusic();
        music = MediaPlayer.create(context, resId);
        if (music != null) {
            music.setLooping(loop);
            music.start();
        }
    }

    public void stopMusic() {
        if (music != null) {
            music.stop();
            music.release();
            music = null;
        }
    }
}
