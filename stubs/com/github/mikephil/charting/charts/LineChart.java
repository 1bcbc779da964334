/*
 * Stand-in, written for this project, for MPAndroidChart's LineChart
 * (com.github.mikephil.charting.charts.LineChart; the library is not on the build). It has only
 * what ChartUtils uses: a View that keeps labelled values and draws them as one line, scaled to
 * their range, with the first and last label under it. Its entry method is simpler than the real
 * library's (LineData/Entry).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LineChart extends View {
    private final List<String> mLabels = new ArrayList<>();
    private final List<Float> mValues = new ArrayList<>();
    private int mMaxVisible = Integer.MAX_VALUE;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setColor(Color.BLUE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(3f);
        mAxisPaint.setColor(Color.GRAY);
        mAxisPaint.setStyle(Paint.Style.STROKE);
        mAxisPaint.setStrokeWidth(1f);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(24f);
    }

    /** Removes all entries. UI thread. */
    public void clear() {
        mLabels.clear();
        mValues.clear();
        invalidate();
    }

    /** Keeps at most this many of the newest entries. UI thread. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mMaxVisible = Math.max(1, (int) maxXRange);
        trim();
        invalidate();
    }

    /** Appends one value with its x label and redraws. UI thread. */
    public void addEntry(String label, float value) {
        mLabels.add(label);
        mValues.add(value);
        trim();
        invalidate();
    }

    private void trim() {
        while (mValues.size() > mMaxVisible) {
            mValues.remove(0);
            mLabels.remove(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textH = mTextPaint.getTextSize();
        float left = getPaddingLeft() + 4 * textH;
        float top = getPaddingTop() + textH;
        float right = getWidth() - getPaddingRight() - textH;
        float bottom = getHeight() - getPaddingBottom() - 2 * textH;
        if (right <= left || bottom <= top) {
            return;
        }
        canvas.drawRect(left, top, right, bottom, mAxisPaint);
        int n = mValues.size();
        if (n == 0) {
            return;
        }
        float min = mValues.get(0);
        float max = min;
        for (float v : mValues) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        float span = max - min;
        if (span == 0) {
            span = 1;
            min -= 0.5f;
            max += 0.5f;
        }
        float stepX = n > 1 ? (right - left) / (n - 1) : 0;
        Path path = new Path();
        for (int i = 0; i < n; i++) {
            float x = left + i * stepX;
            float y = bottom - (mValues.get(i) - min) / span * (bottom - top);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (n == 1) {
            canvas.drawCircle(left, bottom - (mValues.get(0) - min) / span * (bottom - top), 3f, mLinePaint);
        } else {
            canvas.drawPath(path, mLinePaint);
        }
        canvas.drawText(String.format(Locale.ENGLISH, "%.3f", max), getPaddingLeft(), top + textH / 2, mTextPaint);
        canvas.drawText(String.format(Locale.ENGLISH, "%.3f", min), getPaddingLeft(), bottom, mTextPaint);
        canvas.drawText(String.valueOf(mLabels.get(0)), left, bottom + 1.5f * textH, mTextPaint);
        String last = String.valueOf(mLabels.get(n - 1));
        canvas.drawText(last, right - mTextPaint.measureText(last), bottom + 1.5f * textH, mTextPaint);
    }
}
