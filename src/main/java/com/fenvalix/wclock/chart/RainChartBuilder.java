/*
 * Builds a two-series precipitation chart of rain and snow amounts, each labeled mm/3h, in blue
 * with circles and white with diamonds. Both series use the same timestamp-sorted readings as the
 * x axis and share one y range.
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

public class RainChartBuilder extends AbstractTimeChartBuilder {
	
    /**
     * Index 0 is rain and index 1 is snow, matching getColors and getTitles.
     */
    private PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE, PointStyle.DIAMOND };

	public RainChartBuilder(Context context) {
		super(context);
	}
	
	public String getYTitle() {
		return "";
	}
		
	public String getXTitle() {
		return "";
	}
	
    public String getGraphTitle() {
		return getContext().getResources().getString(R.string.perc) + " (mm/3h)";
	}
	    
    public PointStyle[] getPointStyles() {
		return styles;
	}
	    
    public int[] getColors() {
    	return new int[] {Color.argb(200, 51, 102, 204), Color.argb(200, 255, 255, 255) };
    }
    
	public String[] getTitles() {
		return new String[] { 
        		getContext().getResources().getString(R.string.rain) + " (mm/3h)",
        		getContext().getResources().getString(R.string.snow) + " (mm/3h)"
        		 };
	}
		    
	public List<double[]> prepareYAxis(List<Weather> data, MinMaxFinder minMaxFinder) {
        List<double[]> y = new ArrayList<double[]>();
        List<Weather> l = new ArrayList<Weather>(data);
        Collections.sort(l, new Comparator<Weather>() {
            public int compare(Weather o1, Weather o2) {
                return (o1.getTimestamp() < o2.getTimestamp() ? -1 : (o1.getTimestamp() == o2.getTimestamp() ? 0 : 1));
            }
        });

        // Pass 0 reads rain and pass 1 reads snow, each into its own array in sorted order.
        for (int i = 0; i < 2; i++) {
            double[] values = new double[l.size()];
            for (int j = 0; j < l.size(); j++) {
                Number rain;
                if (i == 0) {
                    rain = l.get(j).getRain();
                } else {
                    rain = l.get(j).getSnow();
                }
                // Nulls plot as 0 and are skipped by the finder. Rain and snow feed the same
                // finder, so the y axis fits whichever reaches further.
                if (rain != null) {
                    values[j] = rain.doubleValue();
                    minMaxFinder.addValue(rain.doubleValue());
                } else {
                    values[j] = 0;
                }
            }
            y.add(values);
        }
        // Pads by 0.1 on each side: with rain up to 2.5 and snow up to 4.0, the axis tops out at
        // 4.1.
        minMaxFinder.addValue(minMaxFinder.getMinValue() - 0.1);
        minMaxFinder.addValue(minMaxFinder.getMaxValue() + 0.1);
        return y;
    }

}
