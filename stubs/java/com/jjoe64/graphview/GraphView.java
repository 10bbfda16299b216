/* Compile-level stand-in for GraphView 3.x: only 4.x is served and its API differs. Only
 * GmapsFragment.drawGraphViewChart names it, and nothing calls that. */
package com.jjoe64.graphview;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class GraphView extends LinearLayout {
    public static class GraphViewData implements GraphViewDataInterface {
        private final double x;
        private final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public double getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }
    }

    public GraphView(Context context, String title) {
        super(context);
    }

    public void setCustomLabelFormatter(CustomLabelFormatter formatter) {
    }

    public void addSeries(GraphViewSeries series) {
    }
}
