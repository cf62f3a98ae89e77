/*
 * Builds a one-series cloud coverage chart titled with the localized cloud string and a percent
 * sign. Its y values follow the same ascending timestamp sort as the inherited x axis, so value j
 * lines up with date j.
 */
package com.fenvalix.wclock.chart;

import android.content.Context;
import android.graphics.Color;

import com.fenvalix.wclock.R;
import com.fenvalix.wclock.domain.Weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.achartengine.chart.PointStyle;

public class CloudChartBuilder extends AbstractTimeChartBuilder {
	
    /**
     * One style, matching the single color and title.
     */
    private PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };

	public CloudChartBuilder(Context context) {
		super(context);
	}
	
	public String getYTitle() {
		return "";
	}
		
	public String getXTitle() {
		return "";
	}
	
    public String getGraphTitle() {
		return getContext().getResources().getString(R.string.cloud) + " %";
	}
	    
    public PointStyle[] getPointStyles() {
		return styles;
	}
	    
    public int[] getColors() {
    	return new int[] {Color.argb(200, 30, 255, 250) };
    }
    
	public String[] getTitles() {
		return new String[] {getContext().getResources().getString(R.string.cloud) + " %" };
	}
		    
	public List<double[]> prepareYAxis(List<Weather> data, MinMaxFinder minMaxFinder) {
        List<double[]> y = new ArrayList<double[]>();
        
        List<Weather> l = new ArrayList<Weather>(data);
        // Sorting again keeps the values aligned with the dates from prepareXAxis, which sorts its
        // own copy the same way.
        Collections.sort(l, new Comparator<Weather>() {
            public int compare(Weather o1, Weather o2) {
                return (o1.getTimestamp() < o2.getTimestamp() ? -1 : (o1.getTimestamp() == o2.getTimestamp() ? 0 : 1));
            }
        });

        for (int i = 0; i < 1; i++) {
            double[] values = new double[l.size()];
            for (int j = 0; j < l.size(); j++) {
                Number cloudCoverage = l.get(j).getCloudCoverage();
                // A missing coverage plots as 0 but is not recorded in the finder, so it does not
                // widen the y range.
                if (cloudCoverage != null) {
                    values[j] = cloudCoverage.doubleValue();
                    minMaxFinder.addValue(cloudCoverage.doubleValue());
                } else {
                    values[j] = 0;
                }
            }
            y.add(values);
        }
        // Pads the range by 0.1 on each side: coverage from 20 to 80 gives a y axis from 19.9 to
        // 80.1.
        minMaxFinder.addValue(minMaxFinder.getMinValue() - 0.1);
        minMaxFinder.addValue(minMaxFinder.getMaxValue() + 0.1);
        return y;
    }

}
