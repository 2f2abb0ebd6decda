/*
 * Stand-in for MPAndroidChart (not served by a registry here): only the members that
 * MigraineFragment calls. It keeps what it is given and draws nothing more.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    /**
     * Throws here on an index out of range; MPAndroidChart returns null.
     */
    public LineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }
}
