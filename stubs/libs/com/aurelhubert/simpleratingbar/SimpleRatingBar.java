// Stand-in for the SimpleRatingBar library: a five-star rating the user picks by touch. Written for
// this project from its call sites; draws five plain circles, filled up to the rating.
package com.aurelhubert.simpleratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rating from 0 to 5. A touch sets it to the number of the star under the finger (1 to 5, the
 * view split into five equal parts across).
 */
public class SimpleRatingBar extends View {

    private static final int STARS = 5;
    private static final int COLOR = 0xffffc107;

    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rating;

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        outline.setColor(COLOR);
        fill.setColor(COLOR);
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(STARS, rating));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            setRating((float) Math.max(1, Math.ceil(event.getX() * STARS / getWidth())));
        } else if (action == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int star = Math.round(32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(star * STARS, widthMeasureSpec), resolveSize(star, heightMeasureSpec));
    }

    /**
     * Each circle fills its fifth of the width; the fill is clipped at the rating, so 3.5 fills
     * three and a half circles.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) STARS;
        float radius = Math.min(cell, getHeight()) / 2 - outline.getStrokeWidth();
        float cy = getHeight() / 2f;
        canvas.save();
        canvas.clipRect(0, 0, cell * rating, getHeight());
        for (int i = 0; i < STARS; i++) {
            canvas.drawCircle(cell * i + cell / 2, cy, radius, fill);
        }
        canvas.restore();
        for (int i = 0; i < STARS; i++) {
            canvas.drawCircle(cell * i + cell / 2, cy, radius, outline);
        }
    }
}
