/*
 * Stand-in for AChartEngine's ChartFactory (org.achartengine is not served by any registry here):
 * only the call the weather charts make.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    /**
     * A view that draws the dataset as lines over time, x values being milliseconds.
     */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        return new GraphicalView(context, dataset, renderer);
    }
}
