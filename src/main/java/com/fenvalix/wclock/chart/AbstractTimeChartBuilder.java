/*
 * Keeps the Context given at construction for resource lookups in subclasses and renders the chart
 * as an AChartEngine time chart.
 */
package com.fenvalix.wclock.chart;

import android.content.Context;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class AbstractTimeChartBuilder extends AbstractDateChartBuilder {
	private Context context;
	protected AbstractTimeChartBuilder(Context context) {
		this.context = context;
	}
	public Context getContext() {
		return context;
	}
	public GraphicalView getChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String datePattern) {
		// Uses the context argument, not the stored one, together with the date pattern for the
		// axis.
		return ChartFactory.getTimeChartView(context, dataset, renderer, datePattern);
	}

}
