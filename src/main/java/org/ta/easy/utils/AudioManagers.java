/*
 * Plays four bundled raw sounds, each at most once per instance, on background threads. Each
 * public method checks and bumps its own counter, then builds an android.resource URI with
 * getRawUri. A MediaPlayer then plays the sound on a new thread.
 */
package org.ta.easy.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

@Deprecated
public class AudioManagers extends ContextWrapper {

    /**
     * Counters go from 0 to 1 on the first call and block every later call; no code here resets
     * them.
     */
    private short orderOk = 0;
    private short orderCancel = 0;
    private short orderOnPos = 0;
    private short carOk = 0;

    public AudioManagers(Context base) {
        super(base);
    }

    public Uri getRawUri(String res) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .encodedAuthority(this.getPackageName())
                .encodedPath(String.format("raw/%s", res))
                .build();
    }

    public void orderOk() {
        if (orderOk >= 1)
            return;
        ++orderOk;
        // Logs the resolved URI at error level under the tag "TEST" before playing.
        Log.e("TEST", getRawUri("order_ok").toString());
        doInitSound(this, getRawUri("order_ok"));
    }

    public void orderCancel() {
        if (orderCancel >= 1)
            return;
        ++orderCancel;
        doInitSound(this, getRawUri("order_cancel"));
    }

    public void carOnPos() {
        if (orderOnPos >= 1)
            return;
        ++orderOnPos;
        doInitSound(this, getRawUri("car_onpos"));
    }

    public void carOk() {
        if (carOk >= 1)
            return;
        ++carOk;
        doInitSound(this, getRawUri("car_ok"));
    }

    /**
     * Variant that plays the byte range of an asset descriptor, from its start offset for its
     * length; the thread logs any failure and releases the player.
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
                Log.i("AudioManagers", "Ups we have exception");
            } finally {
                mp.release();
            }
        }).start();
    }

    /**
     * Playback runs on a new thread that sleeps in 100 ms steps until playing ends. Any exception
     * is only logged; the player is released either way.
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
