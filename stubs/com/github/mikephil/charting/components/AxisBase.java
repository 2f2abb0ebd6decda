/*
 * Stand-in for MPAndroidChart (not served by a registry here): only the members that
 * MigraineFragment calls. It keeps what it is given and draws nothing more.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase {
    private boolean enabled = true;
    private boolean drawGridLines = true;
    private float granularity;
    private IAxisValueFormatter valueFormatter;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    /**
     * Only stored here; MPAndroidChart's setGranularity also turns granularity on.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }
}
