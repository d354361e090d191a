// Stand-in for the DecoView arc-chart library, which is not served here: a small working
// replacement with the members the end screen calls.
package com.hookedonplay.decoviewlib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.ArcSeries;
import com.hookedonplay.decoviewlib.events.ArcEvent;

import java.util.ArrayList;
import java.util.List;

/** A view that draws its series as arcs in one square and animates them by events. */
public class DecoView extends View {

    private final List<ArcSeries> series = new ArrayList<>();
    private final RectF bounds = new RectF();

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a series and returns its index, which events name. */
    public int addSeries(ArcSeries item) {
        series.add(item);
        invalidate();
        return series.size() - 1;
    }

    public ArcSeries getSeries(int index) {
        return series.get(index);
    }

    /** Puts every series back to its starting value and visibility. */
    public void reset() {
        for (ArcSeries item : series) {
            item.reset();
        }
        invalidate();
    }

    /** Runs the event: its series moves from where it is to the event's value. */
    public void addEvent(final ArcEvent event) {
        final ArcSeries item = series.get(event.getIndex());
        ValueAnimator animator = ValueAnimator.ofFloat(item.getValue(), event.getEndValue());
        animator.setDuration(event.getDuration());
        animator.setStartDelay(event.getDelay());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                item.setValue((Float) animation.getAnimatedValue());
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (event.getListener() != null) {
                    event.getListener().onEventStart(event);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (event.getListener() != null) {
                    event.getListener().onEventEnd(event);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        for (ArcSeries item : series) {
            item.draw(canvas, bounds);
        }
    }
}
