/*
 * Splits the view's width into equal cells, one per step. For each cell, onDraw draws a connector
 * to the next cell, then the step's icon, then its text, picking colours and icon by comparing the
 * index with completingPosition. Only setStepTexts and setCompletingPosition invalidate. A colour
 * or icon change on its own shows at the next redraw, so these setters are best chained before one
 * of those two.
 */
package com.talretix.redpacket.views.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps in a row: an icon per step joined by lines, the step's text under it. Steps before the
 * completing position are done (complete icon, completed colours), the step at it is current
 * (attention icon), the rest are to come (default icon, uncompleted colours). Setters chain.
 */
public class HorizontalStepView extends View {

    private List<String> texts = new ArrayList<>();
    /**
     * Index of the current step. A value of texts.size() or more marks every step done; a negative
     * value marks no step done or current.
     */
    private int completingPosition;
    private int completedLineColor = 0xffffffff;
    private int uncompletedLineColor = 0xff9e9e9e;
    private int completedTextColor = 0xffffffff;
    private int uncompletedTextColor = 0xff9e9e9e;
    /**
     * Any icon may stay null; a null icon is skipped when drawing.
     */
    private Drawable completeIcon;
    private Drawable defaultIcon;
    private Drawable attentionIcon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalStepView setStepTexts(List<String> texts) {
        this.texts = texts;
        invalidate();
        return this;
    }

    public HorizontalStepView setCompletingPosition(int position) {
        this.completingPosition = position;
        invalidate();
        return this;
    }

    public HorizontalStepView setCompletedLineColor(int color) {
        this.completedLineColor = color;
        return this;
    }

    public HorizontalStepView setUncompletedLineColor(int color) {
        this.uncompletedLineColor = color;
        return this;
    }

    public HorizontalStepView setCompletedTextColor(int color) {
        this.completedTextColor = color;
        return this;
    }

    public HorizontalStepView setUncompletedTextColor(int color) {
        this.uncompletedTextColor = color;
        return this;
    }

    public HorizontalStepView setCompleteIcon(Drawable icon) {
        this.completeIcon = icon;
        return this;
    }

    public HorizontalStepView setDefaultIcon(Drawable icon) {
        this.defaultIcon = icon;
        return this;
    }

    public HorizontalStepView setAttentionIcon(Drawable icon) {
        this.attentionIcon = icon;
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = texts.size();
        if (n == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int radius = (int) (8 * density);
        // Four steps on a 1000-pixel view give 250-pixel cells centred at 125, 375, 625 and 875.
        float cellWidth = getWidth() / (float) n;
        // The icon centre sits two radii below the top padding, which leaves one radius of space
        // above the icon.
        float centerY = getPaddingTop() + radius * 2;
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            float cx = cellWidth * i + cellWidth / 2;
            // The last step has no line after it. A line runs from this icon's right edge to the
            // next icon's left edge, in the completed colour when its left step is done.
            if (i < n - 1) {
                paint.setColor(i < completingPosition ? completedLineColor : uncompletedLineColor);
                canvas.drawLine(cx + radius, centerY, cx + cellWidth - radius, centerY, paint);
            }
            Drawable icon = i < completingPosition ? completeIcon : (i == completingPosition ? attentionIcon : defaultIcon);
            if (icon != null) {
                // The bounds are a square of side 2 * radius around the centre, truncated to whole
                // pixels.
                icon.setBounds((int) cx - radius, (int) centerY - radius, (int) cx + radius, (int) centerY + radius);
                icon.draw(canvas);
            }
            // <= gives the current step's text the completed colour, while its icon is the
            // attention icon.
            paint.setColor(i <= completingPosition ? completedTextColor : uncompletedTextColor);
            // The baseline is three radii below the icon centre, which is two radii below the
            // icon's bottom edge.
            canvas.drawText(texts.get(i), cx, centerY + radius * 3, paint);
        }
    }
}
