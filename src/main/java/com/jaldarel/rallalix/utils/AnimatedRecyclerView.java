/*
 * Fades each row from transparent to opaque over 300 ms whenever it is attached, which covers
 * first layout and rows scrolled back into view.
 */
package com.jaldarel.rallalix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose rows fade in as they come into view.
 */
public class AnimatedRecyclerView extends RecyclerView {

    public AnimatedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        // Alpha is reset to 0 before animating. Otherwise a recycled row that was already opaque
        // would not fade.
        child.setAlpha(0f);
        child.animate().alpha(1f).setDuration(300);
    }
}
