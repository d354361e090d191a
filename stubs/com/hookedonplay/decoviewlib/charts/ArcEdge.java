// Stand-in for the DecoView arc-chart library, which is not served here: a small working
// replacement with the members the end screen calls.
package com.hookedonplay.decoviewlib.charts;

/** A thin ring drawn along one side of a series' arc: its side, colour and width as a share of the arc's. */
public class ArcEdge {

    public enum Side { EDGE_INNER, EDGE_OUTER }

    final Side side;
    final int color;
    final float ratio;

    public ArcEdge(Side side, int color, float ratio) {
        this.side = side;
        this.color = color;
        this.ratio = ratio;
    }
}
