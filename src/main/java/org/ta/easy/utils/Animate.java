/*
 * Animates a view from a thumbnail's place and size to fill a container, and animates it back when
 * the enlarged view is tapped. mCurrentAnimator holds the running set, so any new zoom or query
 * cancels the one in progress. The end and cancel listeners clear it again.
 */
package org.ta.easy.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class Animate extends ContextWrapper{
    /**
     * Duration in milliseconds for both zoom in and zoom out.
     */
    private final int SHORT_DURATION = 200;
    private AnimatorSet mCurrentAnimator;

    public Animate(Context base) {
        super(base);
    }

    /**
     * Returns whether an animation was running and cancels it if so. It hides the expanded view in
     * every case, using INVISIBLE rather than GONE.
     */
    public boolean isAnimate (final View expanded){
        boolean running = mCurrentAnimator != null;
        if (running) {
            mCurrentAnimator.cancel();
            mCurrentAnimator = null;
        }
        expanded.setVisibility(View.INVISIBLE);
        return running;
    }

    public void zoomImage(final View container, final View thumbView, final View expanded){
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // Both rectangles are taken in window coordinates, then shifted by the container's global
        // origin so they are relative to the container, as View.X and View.Y expect.
        thumbView.getGlobalVisibleRect(startBounds);
        container.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        float startScale;

        // The start rectangle is widened or heightened to match the final aspect ratio, so uniform
        // scaling does not stretch the view. For example, with a 1000x500 final area and a 100x100
        // thumbnail, startScale = 100/500 = 0.2. The start width becomes 200, so 50 is added on
        // each side, giving a 200x100 rectangle centred on the thumbnail.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        expanded.setVisibility(View.VISIBLE);
        // Pivot at the top-left corner, so scaling grows from the same point that View.X and
        // View.Y position.
        expanded.setPivotX(0f);
        expanded.setPivotY(0f);
        final float startScaleFinal = startScale;
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(expanded, View.X,
                        startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expanded, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expanded, View.SCALE_X,
                        startScaleFinal, 1f))
                .with(ObjectAnimator.ofFloat(expanded, View.SCALE_Y,
                        startScaleFinal, 1f));
        set.setDuration(SHORT_DURATION);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;
        // Tapping the enlarged view reverses the zoom to the bounds and scale captured in this
        // call, even if the layout has moved since.
        expanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                }
                // Animate the four positioning/sizing properties in parallel,
                // back to their original values.
                AnimatorSet set = new AnimatorSet();
                // Each animator is given only an end value, so it starts from the view's current
                // value; tapping during the zoom reverses smoothly from where it is.
                set.play(ObjectAnimator
                        .ofFloat(expanded, View.X, startBounds.left))
                        .with(ObjectAnimator
                                .ofFloat(expanded,
                                        View.Y,startBounds.top))
                        .with(ObjectAnimator
                                .ofFloat(expanded,
                                        View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator
                                .ofFloat(expanded,
                                        View.SCALE_Y, startScaleFinal));
                set.setDuration(SHORT_DURATION);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view is removed from layout whether the shrink finishes or is
                        // cancelled.
                        expanded.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        expanded.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }
                });
                set.start();
                mCurrentAnimator = set;
            }
        });
    }
}
