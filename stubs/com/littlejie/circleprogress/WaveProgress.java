/*
 * Stand-in, written for this project, for WaveProgress of the CircleProgress library
 * (com.littlejie.circleprogress; not on the build). Only what the app uses: a View with
 * setMaxValue/setValue that draws a circle filled from the bottom up to value/max, with the
 * percentage in the middle. No wave animation.
 */
package com.littlejie.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class WaveProgress extends View {
    private float mMaxValue = 100f;
    private float mValue = 0f;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveProgress(Context context) {
        this(context, null);
    }

    public WaveProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCirclePaint.setColor(0xFF1E90FF);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(4f);
        mFillPaint.setColor(0xFF87CEFA);
        mFillPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(40f);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        mValue = value;
        invalidate();
    }

    /** value/max clamped to 0..1; 0 when max is not positive. */
    public float getPercent() {
        if (mMaxValue <= 0) {
            return 0;
        }
        return Math.max(0f, Math.min(1f, mValue / mMaxValue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float r = Math.min(w, h) / 2f - mCirclePaint.getStrokeWidth();
        if (r <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float percent = getPercent();

        Path circle = new Path();
        circle.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        float level = cy + r - 2 * r * percent;
        canvas.drawRect(cx - r, level, cx + r, cy + r, mFillPaint);
        canvas.restore();
        canvas.drawCircle(cx, cy, r, mCirclePaint);

        float textY = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(String.format(Locale.ENGLISH, "%d%%", Math.round(percent * 100)), cx, textY, mTextPaint);
    }
}
