/*
 * A ring progress bar: the unreached part of the ring, the reached arc from the top clockwise and
 * the percentage in the middle.
 */
package com.belnevia.Exercise.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * onDraw does not call super, so the style's own drawable is never painted; only the ring and the
 * text show.
 */
public class RoundProgressBarWidthNumber extends ProgressBar {
    /**
     * Colours are ARGB values, and setProgressColor can replace either one.
     */
    private int unreachedColor = 0xFFD3D6DA;
    private int reachedColor = 0xFFF97679;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public RoundProgressBarWidthNumber(Context context) {
        this(context, null);
    }

    public RoundProgressBarWidthNumber(Context context, AttributeSet attrs) {
        // The horizontal style makes the bar determinate, so getProgress and getMax hold the
        // values that are drawn.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    /** A null colour keeps the current one. */
    public void setProgressColor(Integer unreached, Integer reached) {
        if (unreached != null) {
            unreachedColor = unreached;
        }
        if (reached != null) {
            reachedColor = reached;
        }
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // The stroke is one twelfth of the smaller content side, but at least 2 px. The radius is
        // pulled in by half a stroke so the ring stays inside the box: a 120 px side gives a
        // stroke of 10 and a radius of 55.
        float stroke = Math.max(2, size / 12);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = size / 2 - stroke / 2;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(unreachedColor);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(reachedColor);
        // The arc grows clockwise from the top (-90°): progress 16 of max 100 gives a sweep of
        // 57.6°. A max of 0 draws no arc instead of dividing by zero.
        float sweep = getMax() > 0 ? getProgress() * 360f / getMax() : 0;
        canvas.drawArc(oval, -90, sweep, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 4);
        paint.setTextAlign(Paint.Align.CENTER);
        // Integer division truncates, so progress 2 of max 3 shows 66%.
        int percent = getMax() > 0 ? getProgress() * 100 / getMax() : 0;
        // ascent is negative and descent is positive, so subtracting half their sum moves the
        // baseline down and centres the text vertically on cy.
        canvas.drawText(percent + "%", cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
