package org.ta.easy.utils;

import android.os.Handler;

/**
 * Repeating timer on a Handler: after onStart, doThis runs at once and then every delay
 * milliseconds for as long as checkThis is true, until onStop. The ticks run on the handler's
 * thread.
 */
public abstract class ManageTimer {

    private final Handler mHandler;
    private final long mDelay;
    private boolean mActive = false;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // If onStop runs from inside doThis, the postDelayed below still queues a tick. This
            // check ends the chain at that tick.
            if (!mActive)
                return;
            if (checkThis()) {
                doThis(mHandler);
                mHandler.postDelayed(this, mDelay);
            } else {
                // When checkThis turns false, the timer stops itself, so isActive reads false and
                // onStart can start it again.
                onStop();
            }
        }
    };

    public ManageTimer(Handler handler, long delayMillis) {
        mHandler = handler;
        mDelay = delayMillis;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * A start while the timer is running is ignored, so only one chain of ticks exists.
     */
    public void onStart() {
        if (mActive)
            return;
        mActive = true;
        // Posted rather than called directly, so the first doThis also runs on the handler's
        // thread.
        mHandler.post(mTick);
    }

    public void onStop() {
        mActive = false;
        mHandler.removeCallbacks(mTick);
    }

    public abstract void doThis(Handler handler);

    public abstract boolean checkThis();
}
