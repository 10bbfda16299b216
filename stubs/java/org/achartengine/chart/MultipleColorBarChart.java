/* Small working replacement for the AChartEngine chart library, which no registry serves: the
 * members the rain chart calls, drawing a bar chart with one colour per bar. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

/** A bar chart whose bars each take their own colour from an AdvancedXYSeriesRenderer. */
public class MultipleColorBarChart {
    public enum Type {DEFAULT}

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Type type;


    public MultipleColorBarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int[] margins = renderer.getMargins();
        int left = x + margins[1];
        int top = y + margins[0] + (int) renderer.getChartTitleTextSize();
        int right = x + width - margins[3];
        int bottom = y + height - margins[2] - (int) renderer.getLabelsTextSize() - 4;
        double xMin = renderer.getXAxisMin(), xMax = renderer.getXAxisMax();
        double yMin = renderer.getYAxisMin(), yMax = renderer.getYAxisMax();
        double xScale = (right - left) / (xMax - xMin);
        double yScale = (bottom - top) / (yMax - yMin);

        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(renderer.getChartTitleTextSize());
        paint.setColor(0xFF000000);
        canvas.drawText(renderer.getChartTitle(), x + width / 2f, y + margins[0] + renderer.getChartTitleTextSize() * 0.8f, paint);

        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getGridColor());
            for (int i = 0; i <= 4; i++) {
                float gy = bottom - (bottom - top) * i / 4f;
                canvas.drawLine(left, gy, right, gy, paint);
            }
        }

        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            int[] colors = seriesRenderer instanceof AdvancedXYSeriesRenderer
                    ? ((AdvancedXYSeriesRenderer) seriesRenderer).getColors() : new int[0];
            float halfBar = (float) Math.max(1, xScale / 2 - renderer.getBarSpacing());
            for (int i = 0; i < series.getItemCount(); i++) {
                paint.setColor(i < colors.length ? colors[i] : seriesRenderer.getColor());
                float cx = (float) (left + (series.getX(i) - xMin + 0.5) * xScale);
                float by = (float) (bottom - (series.getY(i) - yMin) * yScale);
                canvas.drawRect(cx - halfBar, by, cx + halfBar, bottom, paint);
            }
        }

        paint.setColor(0xFF000000);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(renderer.getXLabelsAlign());
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            float lx = (float) (left + (label.getKey() - xMin) * xScale);
            canvas.drawText(label.getValue(), lx, bottom + renderer.getLabelsTextSize() + 2, paint);
            if (renderer.isShowCustomTextGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(lx, top, lx, bottom, paint);
                paint.setColor(0xFF000000);
            }
        }
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }
}
