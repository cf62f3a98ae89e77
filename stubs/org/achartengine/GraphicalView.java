/*
 * Stand-in for AChartEngine's GraphicalView: a View that draws an XY chart of its dataset with
 * the settings of its renderer, plainly, as lines with a mark at each point.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Map;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Handles no touch and draws no axis lines or legend. The library's GraphicalView is built around
 * a chart object, draws axes and a legend, and pans and zooms on touch when the renderer allows
 * it.
 */
public class GraphicalView extends View {

    private static final int GRID_LINES = 5;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] margins = renderer.getMargins();
        float titleHeight = renderer.getChartTitleTextSize() * 1.5f;
        float left = getPaddingLeft() + margins[1];
        float top = getPaddingTop() + margins[0] + titleHeight;
        float right = getWidth() - getPaddingRight() - margins[3];
        float bottom = getHeight() - getPaddingBottom() - margins[2];

        Paint paint = new Paint();
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(renderer.getChartTitleTextSize());
        canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, top - titleHeight / 3, paint);

        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(1);
        if (renderer.isShowGrid()) {
            for (int i = 0; i <= GRID_LINES; i++) {
                float y = top + (bottom - top) * i / GRID_LINES;
                canvas.drawLine(left, y, right, y, paint);
                // Y labels appear here only when the grid is on; the library draws them whenever
                // labels are shown, grid or not.
                if (renderer.isShowLabels()) {
                    double value = renderer.getYAxisMax() - (renderer.getYAxisMax() - renderer.getYAxisMin()) * i / GRID_LINES;
                    paint.setTextAlign(renderer.getYLabelsAlign());
                    canvas.drawText(String.format("%.1f", value), left, y - 2, paint);
                }
            }
        }

        if (renderer.isShowLabels()) {
            paint.setTextAlign(renderer.getXLabelsAlign());
            for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
                float x = toX(label.getKey(), left, right);
                if (x < left || x > right) {
                    continue;
                }
                if (renderer.isShowGrid()) {
                    canvas.drawLine(x, top, x, bottom, paint);
                }
                canvas.save();
                canvas.rotate(renderer.getXLabelsAngle(), x, bottom + paint.getTextSize());
                canvas.drawText(label.getValue(), x, bottom + paint.getTextSize(), paint);
                canvas.restore();
            }
        }

        canvas.save();
        canvas.clipRect(left, top - renderer.getPointSize(), right, bottom + renderer.getPointSize());
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            paint.setStyle(Paint.Style.STROKE);
            Path line = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = toX(series.getX(i), left, right);
                float y = toY(series.getY(i), top, bottom);
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            canvas.drawPath(line, paint);
            paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            for (int i = 0; i < series.getItemCount(); i++) {
                drawPoint(canvas, paint, seriesRenderer, toX(series.getX(i), left, right), toY(series.getY(i), top, bottom));
            }
        }
        canvas.restore();
    }

    private void drawPoint(Canvas canvas, Paint paint, XYSeriesRenderer seriesRenderer, float x, float y) {
        float size = renderer.getPointSize();
        Path mark = new Path();
        switch (seriesRenderer.getPointStyle()) {
            case X:
                canvas.drawLine(x - size, y - size, x + size, y + size, paint);
                canvas.drawLine(x - size, y + size, x + size, y - size, paint);
                return;
            case CIRCLE:
                canvas.drawCircle(x, y, size, paint);
                return;
            case TRIANGLE:
                mark.moveTo(x, y - size);
                mark.lineTo(x + size, y + size);
                mark.lineTo(x - size, y + size);
                break;
            case DIAMOND:
                mark.moveTo(x, y - size);
                mark.lineTo(x + size, y);
                mark.lineTo(x, y + size);
                mark.lineTo(x - size, y);
                break;
        }
        mark.close();
        canvas.drawPath(mark, paint);
    }

    private float toX(double x, float left, float right) {
        double span = renderer.getXAxisMax() - renderer.getXAxisMin();
        return (float) (left + (span == 0 ? 0.5 : (x - renderer.getXAxisMin()) / span) * (right - left));
    }

    private float toY(double y, float top, float bottom) {
        double span = renderer.getYAxisMax() - renderer.getYAxisMin();
        return (float) (bottom - (span == 0 ? 0.5 : (y - renderer.getYAxisMin()) / span) * (bottom - top));
    }
}
