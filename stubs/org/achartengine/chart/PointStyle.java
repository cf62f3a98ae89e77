/*
 * Stand-in for AChartEngine's PointStyle: the marks the weather charts use.
 */
package org.achartengine.chart;

public enum PointStyle {
    X, CIRCLE, TRIANGLE, DIAMOND
}
