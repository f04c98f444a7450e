// Stand-in for Google Play services' Task: the result of an asynchronous call. Written for this
// project from its call sites; the stand-in's tasks are complete when made.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A finished task holding its result (which may be null).
 */
public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public TResult getResult() {
        return result;
    }

    /**
     * Hands the result to the listener once, later on the main looper. The listener is bound to
     * the activity: it is dropped if the activity is finishing or gone by then.
     */
    public Task<TResult> addOnSuccessListener(final Activity activity,
                                              final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Play services removes the listener at onStop; this stub does not.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    listener.onSuccess(result);
                }
            }
        });
        return this;
    }
}
