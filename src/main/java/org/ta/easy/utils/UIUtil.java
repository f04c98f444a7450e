package org.ta.easy.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Attaches and detaches a global layout listener on a screen's container. Callers make a new
 * UIUtil for each call, so the attached listener is kept per view in a static map; removing is a
 * no-op when nothing is attached, and adding twice keeps one listener.
 */
public class UIUtil {

    /**
     * Weak keys let a view that is no longer referenced be collected, together with its entry,
     * even without a matching remove.
     */
    private static final Map<View, ViewTreeObserver.OnGlobalLayoutListener> LISTENERS = new WeakHashMap<>();

    public UIUtil() {
    }

    /**
     * The activity argument is not read.
     */
    public void addViewTreeObserver(Activity activity, View container) {
        if (container == null || LISTENERS.containsKey(container))
            return;
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Nothing in the layout needs adjusting yet; the listener only marks the
                // container as observed between start and stop.
            }
        };
        // The same listener instance is stored, because removal needs the exact object that was
        // added.
        container.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        LISTENERS.put(container, listener);
    }

    public void removeViewTreeObserver(Activity activity, View container) {
        if (container == null)
            return;
        ViewTreeObserver.OnGlobalLayoutListener listener = LISTENERS.remove(container);
        if (listener != null)
            container.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
