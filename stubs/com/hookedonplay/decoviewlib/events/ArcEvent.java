// Stand-in for the DecoView arc-chart library, which is not served here: a small working
// replacement with the members the end screen calls.
package com.hookedonplay.decoviewlib.events;

/** Moves one series (by index) to a value over a duration, after a delay, telling a listener when it starts and ends. */
public class ArcEvent {

    public interface Listener {
        void onEventStart(ArcEvent event);

        void onEventEnd(ArcEvent event);
    }

    private final float endValue;
    private final int index;
    private final long duration;
    private final long delay;
    private final Listener listener;

    private ArcEvent(Builder builder) {
        endValue = builder.endValue;
        index = builder.index;
        duration = builder.duration;
        delay = builder.delay;
        listener = builder.listener;
    }

    public float getEndValue() {
        return endValue;
    }

    public int getIndex() {
        return index;
    }

    public long getDuration() {
        return duration;
    }

    public long getDelay() {
        return delay;
    }

    public Listener getListener() {
        return listener;
    }

    public static class Builder {
        private final float endValue;
        private int index;
        private long duration = 1000L;
        private long delay;
        private Listener listener;

        public Builder(float endValue) {
            this.endValue = endValue;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public ArcEvent build() {
            return new ArcEvent(this);
        }
    }
}
