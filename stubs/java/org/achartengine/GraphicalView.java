/* Small working replacement for the AChartEngine chart library, which no registry serves: the
 * members the rain chart calls, drawing a bar chart with one colour per bar. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.MultipleColorBarChart;

/** A view that draws its chart. */
public class GraphicalView extends View {
    private final MultipleColorBarChart chart;
    private final Paint paint = new Paint();

    public GraphicalView(Context context, MultipleColorBarChart chart) {
        super(context);
        this.chart = chart;
    }

    public MultipleColorBarChart getChart() {
        return chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }
}
