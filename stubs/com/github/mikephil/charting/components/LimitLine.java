/*
 * Stand-in for MPAndroidChart (not served by a registry here): only the members that
 * MigraineFragment calls. It keeps what it is given and draws nothing more.
 */
package com.github.mikephil.charting.components;

public class LimitLine {
    private final float limit;
    private final String label;
    private int lineColor;
    private float lineWidth;
    private int textColor;
    private float textSize;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    /**
     * Stored as given; MPAndroidChart clamps it to 0.2–12 and converts dp to pixels.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextSize(float size) {
        textSize = size;
    }
}
