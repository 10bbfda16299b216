/* Compile-level stand-in for GraphView 3.x: only 4.x is served and its API differs. Only
 * GmapsFragment.drawGraphViewChart names it, and nothing calls that. */
package com.jjoe64.graphview;

public interface GraphViewDataInterface {
    double getX();

    double getY();
}
