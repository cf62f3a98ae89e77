/*
 * Builds a one-series humidity chart drawn with X markers and labeled with the localized humidity
 * string plus a percent sign. Values are sorted by ascending timestamp like the inherited x axis,
 * so value j belongs to date j.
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

public class HumidityChartBuilder extends AbstractTimeChartBuilder {
	
    /**
     * The single X style pairs with the single color in getColors.
     */
    private PointStyle[] styles = new PointStyle[] { PointStyle.X };

	public HumidityChartBuilder(Context context) {
		super(context);
	}
	
	public String getYTitle() {
		return "";
	}
		
	public String getXTitle() {
		return "";
	}
	
    public String getGraphTitle() {
		return getContext().getResources().getString(R.string.humidity) + " %";
	}
	    
    public PointStyle[] getPointStyles() {
		return styles;
	}
	    
    public int[] getColors() {
    	return new int[] {Color.argb(200, 30, 200, 255) };
    }
    
	public String[] getTitles() {
		return new String[] {getContext().getResources().getString(R.string.humidity) + " %" };
	}
		    
	public List<double[]> prepareYAxis(List<Weather> data, MinMaxFinder minMaxFinder) {
        List<double[]> y = new ArrayList<double[]>();
        
        List<Weather> l = new ArrayList<Weather>(data);
        // Uses the same ascending order as prepareXAxis. Without it, values would land on the
        // wrong dates when the input is unsorted.
        Collections.sort(l, new Comparator<Weather>() {
            public int compare(Weather o1, Weather o2) {
                return (o1.getTimestamp() < o2.getTimestamp() ? -1 : (o1.getTimestamp() == o2.getTimestamp() ? 0 : 1));
            }
        });

        for (int i = 0; i < 1; i++) {
            double[] values = new double[l.size()];
            for (int j = 0; j < l.size(); j++) {
                Number humidity = l.get(j).getHumidity();
                // A null humidity is drawn as 0 but kept out of the finder, so the y range
                // reflects only readings that exist.
                if (humidity != null) {
                    values[j] = humidity.doubleValue();
                    minMaxFinder.addValue(humidity.doubleValue());
                } else {
                    values[j] = 0;
                }
            }
            y.add(values);
        }
        // Widens the y range by 0.1 each way: readings from 45 to 90 give an axis from 44.9 to
        // 90.1.
        minMaxFinder.addValue(minMaxFinder.getMinValue() - 0.1);
        minMaxFinder.addValue(minMaxFinder.getMaxValue() + 0.1);
        return y;
    }

}
