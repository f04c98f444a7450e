// Stand-in for the EasyFlipView library: a card with a front and a back that flips between them.
// Written for this project from its call sites; a FrameLayout that shows one of its two children.
package com.wajahatkarim3.easyflipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds two children, the front (first, shown at start) and the back; each flip shows the other.
 */
public class EasyFlipView extends FrameLayout {

    private static final long FLIP_DURATION = 300;

    private boolean backShown;

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showSide();
    }

    /**
     * Shows the other side; with animate, it turns in edge-on.
     */
    public void flipTheView(boolean animate) {
        backShown = !backShown;
        View shown = showSide();
        if (animate && shown != null) {
            shown.setRotationY(-90);
            shown.animate().rotationY(0).setDuration(FLIP_DURATION).start();
        }
    }

    /**
     * Only the first two children count; EasyFlipView throws when given more than two.
     */
    private View showSide() {
        View front = getChildAt(0);
        View back = getChildAt(1);
        if (front != null) {
            front.setVisibility(backShown ? GONE : VISIBLE);
        }
        if (back != null) {
            back.setVisibility(backShown ? VISIBLE : GONE);
        }
        return backShown ? back : front;
    }
}
