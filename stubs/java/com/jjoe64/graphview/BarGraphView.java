/* Compile-level stand-in for GraphView 3.x: only 4.x is served and its API differs. Only
 * GmapsFragment.drawGraphViewChart names it, and nothing calls that. */
package com.jjoe64.graphview;

import android.content.Context;

public class BarGraphView extends GraphView {
    public BarGraphView(Context context, String title) {
        super(context, title);
    }
}
