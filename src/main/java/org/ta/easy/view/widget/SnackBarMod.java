package org.ta.easy.view.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Builds a coloured message at the bottom of an activity's content and shows it after a delay:
 * new SnackBarMod(activity).setMessage(..).setBackground(..).setDuration(..).build().show(delay).
 */
public class SnackBarMod {

    public enum Duration {
        LONG
    }

    private final Activity mActivity;
    private boolean mDismissible = false;
    private Integer mBackground = null;
    /**
     * Must be set with setMessage before build.
     */
    private int mMessage;
    private int mDuration = Snackbar.LENGTH_SHORT;
    private Snackbar mSnackbar;

    public SnackBarMod(Activity activity) {
        mActivity = activity;
    }

    /**
     * The message goes away when it is tapped, before its time is up.
     */
    public SnackBarMod setDismissible() {
        mDismissible = true;
        return this;
    }

    public SnackBarMod setBackground(int color) {
        mBackground = color;
        return this;
    }

    public SnackBarMod setMessage(int stringRes) {
        mMessage = stringRes;
        return this;
    }

    /**
     * How long the message stays, in milliseconds.
     */
    public SnackBarMod setDuration(int millis) {
        mDuration = millis;
        return this;
    }

    public SnackBarMod setDuration(Duration duration) {
        // LONG is the only named choice. Without it the duration stays Snackbar.LENGTH_SHORT or
        // the milliseconds given.
        switch (duration) {
            case LONG:
                mDuration = Snackbar.LENGTH_LONG;
                break;
        }
        return this;
    }

    public SnackBarMod build() {
        // The settings are read here. Setters called after build change nothing until build runs
        // again.
        mSnackbar = Snackbar.make(mActivity.findViewById(android.R.id.content), mMessage, mDuration);
        if (mBackground != null)
            mSnackbar.setBackgroundTint(mBackground);
        if (mDismissible) {
            // The whole snackbar view takes the tap, so any tap on it dismisses it.
            mSnackbar.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSnackbar.dismiss();
                }
            });
        }
        return this;
    }

    /**
     * Shows the built message after delayMillis; build must have been called.
     */
    public void show(int delayMillis) {
        // Posting to the main looper lets show be called from any thread. The snackbar shown is
        // whichever one build made last, read when the delay ends.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mSnackbar.show();
            }
        }, delayMillis);
    }
}
