/*
 * Contract for turning weather readings into a ready chart view for a given Context.
 */
package com.fenvalix.wclock.chart;

import android.content.Context;

import com.fenvalix.wclock.domain.Weather;

import java.util.List;

import org.achartengine.GraphicalView;

public interface IChartBuilder {

    GraphicalView buildChart(Context context, List<Weather> data);

}
