/*
 * Stand-in for AChartEngine's TimeSeries: a titled list of points, x in milliseconds.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike AChartEngine, where TimeSeries extends XYSeries, this stub stands alone with only these
 * accessors.
 */
public class TimeSeries {

    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public TimeSeries(String title) {
        this.title = title;
    }

    public void add(double x, double y) {
        points.add(new double[] { x, y });
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
