/*
 * Stand-in for MPAndroidChart (not served by a registry here): only the members that
 * MigraineFragment calls. It keeps what it is given and draws nothing more.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }
}
