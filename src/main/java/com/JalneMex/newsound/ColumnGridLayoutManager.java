package com.JalneMex.newsound;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the layout manager does not keep a detached view alive. It is null until
     * attach, and computeSpanCount returns its minimum while it is null.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    // set through setSpanCount() while the super constructor runs
    protected int spanCount;
    // the span count given to the constructor: the minimum for every computation
    private final int minSpanCount;

    public ColumnGridLayoutManager(final Context context,
                                   final int spanCount) {

        // GridLayoutManager's constructor calls the overridden setSpanCount, which fills the
        // spanCount field.
        super(context, spanCount);
        minSpanCount = spanCount;
    }

    /**
     * Worked example on a large screen: view width 1800, screen width 1200, minimum 2. The target
     * is 600; 2 columns give 900 (diff 300), 3 give 600 (diff 0), and 4 give 450 (diff 150,
     * rising), so the result is 3.
     */
    protected final int computeSpanCount(final int MIN_SPAN_COUNT) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return MIN_SPAN_COUNT;
        }
        // can't perform calculations yet if the recyclerview's width has
        // not been initialized...
        // register a new OnGlobalLayoutListener that will update the
        // RecyclerView's span count (from the UI thread) after the
        // layout pass has been performed and the actual width of the
        // recyclerview has been calculated...
        if (recyclerView.getWidth() == 0) {
            final ViewTreeObserver vto =
                    recyclerView.getViewTreeObserver();
            // A listener is added on every call made while the width is zero; each one removes
            // itself after the first layout pass.
            vto.addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));

            return MIN_SPAN_COUNT;
        }
        // now that we know the recyclerview's width is > 0 we can safely process
        // the rest of the calculations...
        final Context context = recyclerView.getContext();

        // Screens that are not large always get the minimum span count.
        if (!DisplayUtils.isLargeScreen(context)) {
            return MIN_SPAN_COUNT;
        }

        //--    we are displaying the layout on a large form factor device    --------------
        //--        and the span count will matter     --------------------------------------

        // total recyclerview width
        final int width = recyclerView.getWidth();
        // target column width
        final int desiredWidth = (DisplayUtils.getScreenWidth(context) / MIN_SPAN_COUNT);

        int spanCount = MIN_SPAN_COUNT;
        int minDiff = Integer.MAX_VALUE;
        // arbitrary value...
        final int MAX_SPAN_COUNT = (MIN_SPAN_COUNT + 8);

        int nextDiff, prevDiff = Integer.MAX_VALUE;
        /*
        ****************************************************************************************************************************
        -- adjust the number of columns so the difference between each column's calculated width and the target column width is minimized     --
        ****************************************************************************************************************************
         */
        for (int i = 0; i <= (MAX_SPAN_COUNT - MIN_SPAN_COUNT); i++) {
            // add this iteration's "i" to the min span count
            final int nextSpanCount = MIN_SPAN_COUNT + i;
            // adjust the column width
            final int columnWidth = width / nextSpanCount;
            // calculate the difference between the current column width
            // and the target column width
            nextDiff = Math.abs(columnWidth - desiredWidth);
            // if the difference is smaller than the previous difference
            // record the new span count and minimum difference
            if (nextDiff < minDiff) {
                spanCount = nextSpanCount;
                minDiff = nextDiff;
            }
            // however, if the difference increased since last iteration
            // the previous difference might have been the absolute best
            else if (nextDiff > prevDiff) {
                // Column width only shrinks as columns are added, so once the difference grows it
                // cannot shrink again.
                return spanCount;
            }
            // remember this for next time around
            prevDiff = nextDiff;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The constructor's span count serves as the minimum, so a later attach yields the same
        // columns for the same width.
        setSpanCount(computeSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // API levels below 16 only offer the older removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
            }
            final RecyclerView.LayoutManager layoutManager =
                    this.recyclerView.getLayoutManager();

            // Assumes the RecyclerView's layout manager is a GridLayoutManager; any other type
            // throws ClassCastException.
            final GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;

            gridLayoutManager.setSpanCount(ColumnGridLayoutManager.
                     this.computeSpanCount(ColumnGridLayoutManager.this.minSpanCount));
        }
    }
}
