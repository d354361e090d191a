// Stand-in for the DecoView arc-chart library, which is not served here: a small working
// replacement with the members the end screen calls.
package com.hookedonplay.decoviewlib.charts;

/** A text drawn at the leading end of a series' arc. */
public class ArcLabel {

    final String text;
    final int textColor;

    private ArcLabel(String text, int textColor) {
        this.text = text;
        this.textColor = textColor;
    }

    public static class Builder {
        private final String text;
        private int textColor = 0xFF000000;

        public Builder(String text) {
            this.text = text;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public ArcLabel build() {
            return new ArcLabel(text, textColor);
        }
    }
}
