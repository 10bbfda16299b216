package de.galnetra.android.chart;

import android.content.Context;

import org.achartengine.GraphicalView;
import org.achartengine.chart.MultipleColorBarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds the rain chart view: bars that each take their own colour.
 */
public class BarChartFactory {

	public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, MultipleColorBarChart.Type type) {
		return new GraphicalView(context, new MultipleColorBarChart(dataset, renderer, type));
	}
}
