/*
 * Keeps running extremes of the dates and of the values fed to it, one at a time. Dates stay null
 * until the first addDate. Values start at the opposite extremes, so the first addValue sets both
 * bounds.
 */
package com.fenvalix.wclock.chart;

import java.util.Date;

/**
 * Keeps the smallest and largest of the dates and values added.
 */
public class MinMaxFinder {

    private Date minDate;
    private Date maxDate;
    private double minValue = Double.MAX_VALUE;
    /**
     * -Double.MAX_VALUE is the most negative finite double, so any finite value replaces it. With
     * no values added, getMinValue is larger than getMaxValue.
     */
    private double maxValue = -Double.MAX_VALUE;

    public void addDate(Date date) {
        // A null date throws NullPointerException from before(). An equal date keeps the instance
        // already stored.
        if (minDate == null || date.before(minDate)) {
            minDate = date;
        }
        if (maxDate == null || date.after(maxDate)) {
            maxDate = date;
        }
    }

    public void addValue(double value) {
        minValue = Math.min(minValue, value);
        maxValue = Math.max(maxValue, value);
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }
}
