/*
 * Turns a list of weather readings into an AChartEngine chart view through a template method:
 * buildChart asks subclass hooks for dates, per-series y arrays, titles, colors and point styles,
 * then builds a shared renderer and dataset. One MinMaxFinder goes to both axis preparers and is
 * read afterwards to fix the visible axis ranges, so both hooks must run before setChartSettings.
 */
package com.fenvalix.wclock.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenvalix.wclock.common.GuiUtil;
import com.fenvalix.wclock.common.Logger;
import com.fenvalix.wclock.domain.Weather;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public abstract class AbstractChartBuilder implements IChartBuilder {

    public GraphicalView buildChart(Context context, List<Weather> data) {
        // When the list is empty, this adds one CLEAR reading with 0f at the current time to the
        // caller's list, so every later step has a point. The time is in seconds because the x
        // hook multiplies by 1000.
        if (data.size() == 0) {
            data.add(new Weather(new Date().getTime()/1000, Weather.Condition.CLEAR, 0f));
        }
        MinMaxFinder minMaxFinder = new MinMaxFinder();
        String[] titles = getTitles();
        List<Date[]> x = new ArrayList<Date[]>();
        Date[] dates = prepareXAxis(data, minMaxFinder);
        // Every series shares the same dates array, one list entry per title, because
        // buildDateDataset pairs x entry i with y entry i.
        for (int i = 0; i < titles.length; i++) {
          x.add(dates);
        }
        // Runs after prepareXAxis so both have filled the finder. The y arrays must use the same
        // timestamp order as the dates.
        List<double[]> y = prepareYAxis(data, minMaxFinder);
        int[] colors = getColors();
        PointStyle[] styles = getPointStyles();
        // colors[i] is paired with styles[i], so styles must be at least as long as colors. The
        // titles should match that count so each series has a renderer.
        XYMultipleSeriesRenderer renderer = buildRenderer(context, colors, styles);
        // The subclass hook runs after every default is set and before the dataset adds x labels,
        // so it can override any default.
        adjustRenderer(renderer);
        XYMultipleSeriesDataset dataset = buildDateDataset(titles, x, y, renderer);
        // The finder supplies the limits: dates as epoch milliseconds, and values as the y hook
        // recorded them, including any padding it added.
        setChartSettings(renderer, getGraphTitle(), getXTitle(), getYTitle(), minMaxFinder.getMinDate().getTime(),
                minMaxFinder.getMaxDate().getTime(), minMaxFinder.getMinValue(), minMaxFinder.getMaxValue());
        // This short day-month pattern goes to the chart view, while the per-point labels from
        // buildDateDataset use a longer pattern with the hour.
        GraphicalView chartView = getChartView(context, dataset, renderer, "d. MMM");
        chartView.setPadding(0,0,0,0);
        return chartView;
    }

    protected int getNormalColor() {
        return Color.argb(200, 250, 250, 250);
    }

    /**
     * Y zoom is enabled and X zoom is not, and panning is horizontal only, so the user scrolls
     * through time from the x window set here.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
                                    String yTitle, double xMin, double xMax, double yMin,
                                    double yMax) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        // The doubles are epoch milliseconds, so wrapping them in Date logs the visible x range as
        // readable dates.
        Logger.logInfo(new Date((long)xMin) + " " + new Date((long)xMax));
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setShowGrid(true);
        renderer.setZoomEnabled(false, true);
        renderer.setPanEnabled(true, false);
    }
    
    protected int getBackgroundColor() {
    	
    	return Color.argb(255, 0, 0, 0);
    }
    
    protected XYMultipleSeriesRenderer buildRenderer(Context context, int[] colors, PointStyle[] styles) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setPointSize(GuiUtil.getDip(context, 4));
        renderer.setAntialiasing(true);
        // The margins are top, left, bottom and right, and only the bottom gets space.
        renderer.setMargins(new int[] {GuiUtil.getDip(context, 0), GuiUtil.getDip(context, 0), GuiUtil.getDip(context, 50), GuiUtil.getDip(context, 0)});
        renderer.setXLabelsAlign(Paint.Align.LEFT);
        renderer.setYLabelsAlign(Paint.Align.LEFT);
        renderer.setXLabelsAngle(45);

        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            r.setFillPoints(true);
            r.setLineWidth(GuiUtil.getDip(context, 3));
            renderer.addSeriesRenderer(r);
        }
        renderer.setChartTitleTextSize(GuiUtil.getDip(context, 11));
        renderer.setAxisTitleTextSize(GuiUtil.getDip(context, 12));
        renderer.setAxisTitleTextSize(GuiUtil.getDip(context, 12));
        renderer.setLabelsTextSize(GuiUtil.getDip(context, 11));
        renderer.setLegendTextSize(GuiUtil.getDip(context, 10));
        renderer.setShowLabels(true);
        renderer.setChartValuesTextSize(GuiUtil.getDip(context, 11));
        renderer.setFitLegend(true);
        return renderer;
    }
    
    public void adjustRenderer(XYMultipleSeriesRenderer renderer) {
    	
    }
    
    /**
     * Adds one TimeSeries per title from xValues.get(i) and yValues.get(i). Each y array needs at
     * least as many entries as its date array, or the inner loop throws
     * ArrayIndexOutOfBoundsException.
     */
    protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> xValues,
                                                       List<double[]> yValues, XYMultipleSeriesRenderer renderer) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        SimpleDateFormat format = new SimpleDateFormat("d. MMM kk:mm");
        for (int i = 0; i < length; i++) {
            TimeSeries series = new TimeSeries(titles[i]);
            Date[] xV = xValues.get(i);

            int seriesLength = xV.length;
            double[] yV = yValues.get(i);
            for (int k = 0; k < seriesLength; k++) {
                series.add(xV[k].getTime(), yV[k]);
                // Each point also gets an x text label with day, month and 24-hour time, where kk
                // runs from 1 to 24. With several series, the same x gets its label once per
                // series.
                renderer.addXTextLabel(xV[k].getTime(), format.format(xV[k]));
            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    /**
     * Must return dates in the order the y arrays use and record the x range in minMaxFinder.
     */
    public abstract Date[] prepareXAxis(List<Weather> data, MinMaxFinder minMaxFinder);

    public abstract String[] getTitles();

    public abstract List<double[]> prepareYAxis(List<Weather> data, MinMaxFinder m);

    public abstract int[] getColors();

    public abstract PointStyle[] getPointStyles();

    public abstract GraphicalView getChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String datePattern);

    public abstract String getXTitle();

    public abstract String getYTitle();

    public abstract String getGraphTitle();

}
