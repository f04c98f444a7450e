package org.ta.easy.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image inside a clickable row that does not show the row's pressed state: a press of the
 * parent is passed down to its children, and this view ignores it. Pressing the image itself
 * still shows.
 */
public class NoParentImageView extends AppCompatImageView {

    public NoParentImageView(Context context) {
        super(context);
    }

    public NoParentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoParentImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Only a press that arrives while the parent is pressed is ignored. Releases always pass,
        // so the image never stays pressed.
        if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
}
