// Stand-in for Google Play services' OnSuccessListener: receives a task's result. Written for this
// project from its call sites.
package com.google.android.gms.tasks;

/**
 * Told of a task's result, on the main thread.
 */
public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
