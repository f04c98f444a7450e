/*
 * Plays the app's four status sounds from raw resources, one new thread and MediaPlayer per call.
 * StatusObserver calls these methods as order status changes. Unlike AudioManagers, there is no
 * once-only counter, so every call plays again.
 */
package org.ta.easy.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

public final class Scoring extends ContextWrapper {

    public Scoring(Context base) {
        super(base);
    }

    /**
     * No guard here: calling twice plays the sound twice, possibly overlapping.
     */
    public void orderOk() {
        doInitSound(this, getRawUri("order_ok"));
    }

    public void orderCancel() {
        doInitSound(this, getRawUri("order_cancel"));
    }

    public void carOnPos() {
        doInitSound(this, getRawUri("car_onpos"));
    }

    public void carOk() {
        doInitSound(this, getRawUri("car_ok"));
    }

    /**
     * Plays the byte range given by the descriptor's offset and length, with the same thread,
     * logging and release handling as the URI variant.
     */
    private void doInitSound(final AssetFileDescriptor file) {
        new Thread(() -> {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                mp.prepare();
                if(mp.isPlaying()){
                    mp.stop();
                }
                mp.start();
                while (mp.isPlaying()) Thread.sleep(100);
            } catch (Exception e) {
                // The log tag is "AudioManagers", not this class's name.
                Log.i("AudioManagers", "Ups we have exception");
            } finally {
                mp.release();
            }
        }).start();
    }

    public Uri getRawUri(String res) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .encodedAuthority(this.getPackageName())
                .encodedPath(String.format("raw/%s", res))
                .build();
    }


    /**
     * Each call starts its own thread and player, so overlapping calls play at the same time.
     * The player is released once playback ends or its setup fails.
     */
    private void doInitSound(Context context, final Uri soundUri) {
        new Thread(() -> {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(context, soundUri);
                mp.prepare();
                if(mp.isPlaying()){
                    mp.stop();
                }
                mp.start();
                while (mp.isPlaying()) Thread.sleep(100);
            } catch (Exception e) {
                Log.i("AudioManagers", "Ups we have exception");
            } finally {
                mp.release();
            }
        }).start();
    }
}
