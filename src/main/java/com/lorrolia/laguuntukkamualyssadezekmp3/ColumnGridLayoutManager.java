package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Recalculates & returns the span count for number of columns.
     * Works only if the attached {@link #recyclerView} is not null.
     * @param spanCount  The number of columns if no preferred column width applies.
     * @return The number of columns whose width is closest to the preferred column width.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // If width is still zero, add a layout listener to update span count after layout pass
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int totalSpace = recyclerView.getWidth();
            int size = ScreenUtils.getScreenWidth(context) / spanCount;
            int bestSpanCount = spanCount, bestSpanCountDiff = Integer.MAX_VALUE;
            int lastSpanCountDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int spanCount2 = spanCount + i;

                // Find the span count in the vicinity of provided spanCount that makes column width
                // closest to the size we want.
                int spanCount2Diff = Math.abs(totalSpace / spanCount2 - size);
                if (spanCount2Diff < bestSpanCountDiff) {
                    bestSpanCount = spanCount2;
                    bestSpanCountDiff = spanCount2Diff;
                } else if (spanCount2Diff > lastSpanCountDiff) {
                    // Optimized to break off loop when the corresponding column widths are increasingly
                    // moving farther away from the size we want.
                    break;
                }
                lastSpanCountDiff = spanCount2Diff;
            }
            return bestSpanCount;
        } else {
            return spanCount;
        }
    }

    /**
     * Removes itself as the layout listener and updates the span count in recycler view after the first
     * layout pass.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView view;

        public SpanCountUpdater(RecyclerView view) {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Set new span count
            GridLayoutManager gridLayoutManager = (GridLayoutManager) view.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
