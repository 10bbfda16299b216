/* Small working replacement for the AChartEngine chart library, which no registry serves: the
 * members the rain chart calls, drawing a bar chart with one colour per bar. */
package org.achartengine.chart;

import org.achartengine.renderer.XYSeriesRenderer;

/** A series renderer with one colour per bar. */
public class AdvancedXYSeriesRenderer extends XYSeriesRenderer {
    private int[] colors = new int[0];

    public int[] getColors() {
        return colors;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }
}
