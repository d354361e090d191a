// Stand-in for the DecoView arc-chart library, which is not served here: a small working
// replacement with the members the end screen calls.
package com.hookedonplay.decoviewlib.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * One arc of a DecoView: its value runs from min to max, drawn clockwise from the top as a share
 * of the full circle. A series made invisible stays hidden until an event moves it.
 */
public class ArcSeries {

    private final Builder config;
    private float value;
    private boolean visible;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ArcSeries(Builder config) {
        this.config = config;
        value = config.initial;
        visible = config.initialVisibility;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        visible = true;
    }

    public void reset() {
        value = config.initial;
        visible = config.initialVisibility;
    }

    /** Draws the arc inside the square bounds. */
    public void draw(Canvas canvas, RectF bounds) {
        if (!visible || (value <= config.min && !config.showPointWhenEmpty)) {
            return;
        }
        float sweep = 360f * (value - config.min) / (config.max - config.min);
        float half = config.lineWidth / 2;
        RectF arc = new RectF(bounds.left + half, bounds.top + half, bounds.right - half, bounds.bottom - half);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(config.roundedEnds ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setStrokeWidth(config.lineWidth);
        paint.setColor(config.color);
        canvas.drawArc(arc, -90, sweep, false, paint);
        for (ArcEdge edge : config.edges) {
            float width = config.lineWidth * edge.ratio;
            float offset = (config.lineWidth - width) / 2;
            float inset = edge.side == ArcEdge.Side.EDGE_INNER ? offset : -offset;
            paint.setStrokeWidth(width);
            paint.setColor(edge.color);
            canvas.drawArc(new RectF(arc.left + inset, arc.top + inset, arc.right - inset, arc.bottom - inset),
                    -90, sweep, false, paint);
        }
        if (config.label != null) {
            double angle = Math.toRadians(sweep - 90);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(config.label.textColor);
            text.setTextSize(config.lineWidth * 0.6f);
            text.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(config.label.text,
                    (float) (arc.centerX() + arc.width() / 2 * Math.cos(angle)),
                    (float) (arc.centerY() + arc.height() / 2 * Math.sin(angle)) - (text.ascent() + text.descent()) / 2,
                    text);
        }
    }

    public static class Builder {
        private final int color;
        private float min = 0f;
        private float max = 100f;
        private float initial = 0f;
        private boolean initialVisibility = true;
        private float lineWidth = 30f;
        private boolean roundedEnds = true;
        private boolean showPointWhenEmpty = true;
        private final java.util.List<ArcEdge> edges = new java.util.ArrayList<>();
        private ArcLabel label;

        public Builder(int color) {
            this.color = color;
        }

        public Builder setRange(float min, float max, float initial) {
            this.min = min;
            this.max = max;
            this.initial = initial;
            return this;
        }

        public Builder setInitialVisibility(boolean visible) {
            initialVisibility = visible;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder setRoundedEnds(boolean roundedEnds) {
            this.roundedEnds = roundedEnds;
            return this;
        }

        public Builder addEdge(ArcEdge edge) {
            edges.add(edge);
            return this;
        }

        public Builder setLabel(ArcLabel label) {
            this.label = label;
            return this;
        }

        public Builder setShowPointWhenEmpty(boolean show) {
            showPointWhenEmpty = show;
            return this;
        }

        public ArcSeries build() {
            return new ArcSeries(this);
        }
    }
}
