/*
 * Configures a temperature time chart with two series: the raw Celsius readings and their running
 * average. prepareYAxis sorts a copy of the weather list by timestamp, fills both series in that
 * order and reports each non-null reading to the shared MinMaxFinder before padding its range.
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

public class TempChartBuilder extends AbstractTimeChartBuilder {

	/**
	 * Index 0 styles the raw series and index 1 the average, matching getColors, getTitles and the
	 * order arrays are added in prepareYAxis.
	 */
	private PointStyle[] styles = new PointStyle[]  { PointStyle.X, PointStyle.TRIANGLE };

	public TempChartBuilder(Context context) {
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
		return getContext().getResources().getString(R.string.temp) + " °";
	}

	@Override
	public PointStyle[] getPointStyles() {
		return styles;
	}

	@Override
	public int[] getColors() {
		return new int[]  { Color.argb(200, 225, 30, 200), Color.argb(200, 255, 100, 255) };
	}

	@Override
	public String[] getTitles() {
		return new String[]{
				getContext().getResources().getString(R.string.temp) + " °",
				getContext().getResources().getString(R.string.avg) + " °"
		};
	}

	@Override
	public List<double[]> prepareYAxis(List<Weather> weatherDatas, final MinMaxFinder minMaxFinder) {
		List<double[]> y = new ArrayList<double[]>();

		// Sorting a copy leaves the caller's list order unchanged; the comparator orders by
		// ascending timestamp.
		List<Weather> keys = new ArrayList<Weather>(weatherDatas);
        Collections.sort(keys, new Comparator<Weather>() {

		   @Override
		   public int compare(Weather lhs, Weather rhs) {
               return lhs.getTimestamp() < rhs.getTimestamp() ? -1 : (lhs.getTimestamp() == rhs.getTimestamp() ? 0 : 1);
		   }
		});

		for (int j = 0; j < 1; j++) {
			double[] d = new double[keys.size()];
			double[] davg = new double[keys.size()];
			double sum = 0;
			int count = 0;
			for (int i = 0; i < keys.size(); i++) {
				Number s = keys.get(i).getCelesiusTemperature();
				if (s != null) {
					d[i] = s.doubleValue();
					sum += s.doubleValue();
					count++;
					// Running mean of the non-null readings so far; a null leaves both d[i] and
					// davg[i] at 0 and is not counted. For 10, null, 20 this gives d = [10, 0, 20]
					// and davg = [10, 0, 15].
					davg[i] = sum / count;

					minMaxFinder.addValue(s.doubleValue());
				}
				else {
					d[i] = 0;
				}
			}
			y.add(d);
			y.add(davg);
		}

		// Runs after all readings, so the 0.1 offsets are taken from the final minimum and
		// maximum.
		minMaxFinder.addValue(minMaxFinder.getMinValue() - 0.1);
		minMaxFinder.addValue(minMaxFinder.getMaxValue() + 0.1);

		return y;
	}

}
