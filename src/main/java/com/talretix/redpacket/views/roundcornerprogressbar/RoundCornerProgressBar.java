/*
 * Draws a pill-shaped track, then a second pill from the left edge whose width is the progress
 * share of the full width. The TextView then draws its centred white label over both.
 */
package com.talretix.redpacket.views.roundcornerprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A download button: a rounded bar filled to its progress (0-100) with its label (setLabel)
 * written over it.
 */
public class RoundCornerProgressBar extends TextView {

    private float progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(0xffffffff);
        setClickable(true);
    }

    public void setProgress(float progress) {
        // Clamped to 0-100, e.g. 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setLabel(String text) {
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(0xffef9a9a);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Only the right edge moves: at 40 on a 300-pixel bar the fill ends at 120.
        rect.right = getWidth() * progress / 100f;
        paint.setColor(0xffe53935);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // super.onDraw runs last, so the text lands on top of both fills.
        super.onDraw(canvas);
    }
}
