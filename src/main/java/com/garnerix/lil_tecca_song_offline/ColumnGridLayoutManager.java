/*
 * A GridLayoutManager that picks its span count from the RecyclerView it is attached to. On attach
 * it stores a weak reference to the view and recomputes the count. If the view has no width yet, a
 * one-shot global layout listener recomputes once layout is done. setSpanCount is overridden so
 * the spanCount field always holds the value last applied.
 */
package com.garnerix.lil_tecca_song_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on large screens, raises the span count so each column's width stays
 * close to the screen width divided by the default span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the span count last passed to setSpanCount.
     */
    protected int spanCount;
    private final int defaultSpanCount;
    /**
     * Weak, so a detached RecyclerView is not kept reachable; while it is empty, computeSpanCount
     * returns the default.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Tries at most 9 spans, from the default to the default plus 8. It stops at the first
     * increase in distance, and a tie keeps the smaller span. Example: default 2, getScreenWidth
     * 1200 gives a target of 600; at width 1800, span 2 gives 900 (300 off), span 3 gives 600 (0
     * off), span 4 gives 450 (150 off), so the result is 3.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // not laid out yet; recompute once the layout is done
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {

            // pick the span count whose column width is closest to the target width
            int width = recyclerView.getWidth();
            int screenWidthSpanCount = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
            int spanCount = defaultSpanCount;
            int lastDelta = Integer.MAX_VALUE;
            for (int newSpan = defaultSpanCount; newSpan < (defaultSpanCount + 9); newSpan++) {
                int itemWidth = (width / newSpan);
                int delta = Math.abs(itemWidth - screenWidthSpanCount);
                if (delta < lastDelta) {
                    spanCount = newSpan;
                    lastDelta = delta;
                } else if (delta > lastDelta) {
                    break;
                }
            }

            return spanCount;

        } else {

            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // The count given to the constructor is the default input, so a reattach keeps the columns.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes computeSpanCount fall back to the default until the next
        // attach.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Uses the outer instance's defaultSpanCount and computeSpanCount.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the earlier
            // name. Removing the listener first makes it run once per registration.
            if (Build.VERSION.SDK_INT < 16) {
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            } else {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
            // Applies this instance's computed count to whatever layout manager the view holds
            // when layout finishes.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
