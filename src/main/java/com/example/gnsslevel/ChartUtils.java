package com.example.gnsslevel;

import com.github.mikephil.charting.charts.LineChart;

/**
 * Feeds a LineChart with one labelled value at a time, e.g. the current height once per second.
 */
public class ChartUtils {
    /**
     * Number of entries kept on screen; older ones scroll out.
     */
    private static final int MAX_VISIBLE = 60;

    private LineChart gChart;

    public void initStateChart(LineChart chart) {
        gChart = chart;
        chart.clear();
        chart.setVisibleXRangeMaximum(MAX_VISIBLE);
    }

    /**
     * May be called from any thread (SetDualSlopActivity calls it from a Timer): the entry is
     * handed to the chart on its UI thread. Does nothing before initStateChart.
     */
    public void addEntry(final String xLabel, final float value) {
        final LineChart chart = gChart;
        if (chart == null) {
            return;
        }
        chart.post(new Runnable() {
            @Override
            public void run() {
                chart.addEntry(xLabel, value);
            }
        });
    }
}
