/* Small working replacement for the AChartEngine chart library, which no registry serves: the
 * members the rain chart calls, drawing a bar chart with one colour per bar. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    private final Map<Double, String> xTextLabels = new TreeMap<>();
    private String chartTitle = "";
    private float chartTitleTextSize = 15;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private double barSpacing;
    private double xMin, xMax, yMin, yMax;
    private boolean showGrid, showCustomTextGrid, panXEnabled = true, panYEnabled = true;
    private int gridColor = Color.GRAY;
    private int xLabels = 5;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private float yLabelsPadding;
    private int[] margins = {20, 30, 10, 20};
    private int legendHeight;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void clearXTextLabels() {
        xTextLabels.clear();
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public String getChartTitle() { return chartTitle; }
    public void setChartTitle(String chartTitle) { this.chartTitle = chartTitle; }
    public float getChartTitleTextSize() { return chartTitleTextSize; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public double getBarSpacing() { return barSpacing; }
    public void setBarSpacing(double spacing) { barSpacing = spacing; }
    public double getXAxisMin() { return xMin; }
    public void setXAxisMin(double min) { xMin = min; }
    public double getXAxisMax() { return xMax; }
    public void setXAxisMax(double max) { xMax = max; }
    public double getYAxisMin() { return yMin; }
    public void setYAxisMin(double min) { yMin = min; }
    public double getYAxisMax() { return yMax; }
    public void setYAxisMax(double max) { yMax = max; }
    public boolean isShowGrid() { return showGrid; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public boolean isShowCustomTextGrid() { return showCustomTextGrid; }
    public void setShowCustomTextGrid(boolean show) { showCustomTextGrid = show; }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int color) { gridColor = color; }
    public int getXLabels() { return xLabels; }
    public void setXLabels(int count) { xLabels = count; }
    public Paint.Align getXLabelsAlign() { return xLabelsAlign; }
    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public float getYLabelsPadding() { return yLabelsPadding; }
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public int[] getMargins() { return margins; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public void setPanEnabled(boolean x, boolean y) { panXEnabled = x; panYEnabled = y; }
    public int getLegendHeight() { return legendHeight; }
    public void setLegendHeight(int height) { legendHeight = height; }
}
