/*
 * Configures a wind speed time chart as one series labelled in meters per second. prepareYAxis
 * sorts a copy of the weather list by ascending timestamp, writes each speed in that order and
 * reports each non-null speed to the shared MinMaxFinder before padding its range.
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

public class WindChartBuilder extends AbstractTimeChartBuilder {

	private PointStyle[] styles = new PointStyle[]  { PointStyle.X  };

	public WindChartBuilder(Context context) {
		super(context);
	}

	@Override
	public String getYTitle() {
		return "";
	}

	@Override
	public String getXTitle() {
		return "";
	}

	@Override
	public String getGraphTitle() {
		return getContext().getResources().getString(R.string.wind) + " (mps)";
	}

	@Override
	public PointStyle[] getPointStyles() {
		return styles;
	}

	@Override
	public int[] getColors() {
		return new int[]  { Color.argb(200, 255, 255, 0) };
	}

	@Override
	public String[] getTitles() {
		return new String[]{
				getContext().getResources().getString(R.string.wind) + " (mps)"
		};
	}

	@Override
	public List<double[]> prepareYAxis(List<Weather> weatherDatas, final MinMaxFinder minMaxFinder) {
		List<double[]> y = new ArrayList<double[]>();

		// Copying before sorting keeps the caller's list order unchanged.
		List<Weather> keys = new ArrayList<Weather>(weatherDatas);
        Collections.sort(keys, new Comparator<Weather>() {

		   @Override
		   public int compare(Weather lhs, Weather rhs) {
               return lhs.getTimestamp() < rhs.getTimestamp() ? -1 : (lhs.getTimestamp() == rhs.getTimestamp() ? 0 : 1);
		   }
		});

		for (int j = 0; j < 1; j++) {
			double[] d = new double[keys.size()];
			for (int i = 0; i < keys.size(); i++) {
				Number s = keys.get(i).getWindSpeed();
				if (s != null) {
					d[i] = s.doubleValue();
					minMaxFinder.addValue(s.doubleValue());
				}
				else {
					// A missing speed is plotted as 0 but is not reported to minMaxFinder, so it
					// does not affect the range.
					d[i] = 0;
				}
			}
			y.add(d);
		}

		// Done after the loop, so the 0.1 offsets are taken from the final minimum and maximum.
		minMaxFinder.addValue(minMaxFinder.getMinValue() - 0.1);
		minMaxFinder.addValue(minMaxFinder.getMaxValue() + 0.1);

		return y;
	}

}
