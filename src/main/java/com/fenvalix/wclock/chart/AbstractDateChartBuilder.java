/*
 * Supplies the x axis for date charts by sorting a copy of the readings by timestamp and turning
 * seconds into Date objects.
 */
package com.fenvalix.wclock.chart;

import com.fenvalix.wclock.domain.Weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract class AbstractDateChartBuilder extends AbstractChartBuilder {

	public Date[] prepareXAxis(List<Weather> data, MinMaxFinder minMaxFinder) {
        Date[] dates = new Date[data.size()];
        List<Weather> l = new ArrayList<Weather>(data);
        Collections.sort(l, new Comparator<Weather>() {
            public int compare(Weather o1, Weather o2) {
                return (o1.getTimestamp() < o2.getTimestamp() ? -1 : (o1.getTimestamp() == o2.getTimestamp() ? 0 : 1));
            }
        });

        for (int i = 0; i < data.size(); i++) {
            dates[i] = new Date(l.get(i).getTimestamp() * 1000L);
            // Only the first 16 sorted readings set the date range. With 40 readings, the first
            // window spans readings 0 to 15, and the rest is reached by panning.
            if (i < Math.min(data.size(), 16)) minMaxFinder.addDate(dates[i]);
        }
    	return dates;
    }
	   
}
