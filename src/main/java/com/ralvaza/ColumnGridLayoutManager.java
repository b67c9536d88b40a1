/*
 * Grid layout manager that, in landscape, recomputes its column count so that column width on the
 * RecyclerView stays close to the screen width divided by the current span count. It keeps a weak
 * reference to the attached view and recomputes on attach. If the view has no width yet, a
 * one-shot global layout listener repeats the computation after layout. setSpanCount records each
 * applied count, so the next computation starts from it.
 */
package com.ralvaza;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is reset to empty on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null) ;
    protected int spanCount ;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView ;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView ;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {

            // The listener removes itself first, so it runs once; before Jelly Bean only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            final GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager() ;
            glm.setSpanCount(computeSpanCount(spanCount)) ;
        }

    }

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get() ;
        if (recyclerView == null)
            return spanCount ;

        int width = 0 ;
        // A width of 0 means the view has not been laid out yet, so the current count is kept and
        // the computation is deferred to the layout listener.
        if (recyclerView.getWidth() ==0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount ;
        }
        Context context = recyclerView.getContext() ;
        if (ScreenUtils.isLandscape(context)) {
            width = recyclerView.getWidth() ;
            // Example: screen 1920, spanCount 3, so desired 640; with view width 1800, trial 3
            // gives 600 (diff 40) and trial 4 gives 450 (diff 190), which grows, so the loop stops
            // and 3 is kept.
            int desiredWidth = ScreenUtils.getScreenWidth(context) / spanCount ;
            int minImageDiff = Integer.MAX_VALUE ;
            int bestSpanCount = spanCount ;
            // Try span counts from spanCount to spanCount + 8 and keep the one whose
            // column width is closest to the desired width
            int previousImageDiff = Integer.MAX_VALUE ;
            for (int i = 0 ; i < 9 ; i++) {
                int trialSpanCount = spanCount + i ;
                int imageWidth = width / trialSpanCount ;
                int imageDiff = Math.abs(imageWidth - desiredWidth) ;
                if (imageDiff < minImageDiff) {
                    minImageDiff = imageDiff ;
                    bestSpanCount = trialSpanCount ;
                }
                else if (imageDiff > previousImageDiff) {
                    // Stops early once the difference starts growing, since larger counts only
                    // shrink the columns further.
                    break ;
                }
                previousImageDiff = imageDiff ;
            }
            return bestSpanCount ;
        }
        else {
            return spanCount ;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view) ;
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null) ;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Stored so that computeSpanCount, including the deferred listener, starts from the count
        // last applied.
        this.spanCount = spanCount ;
    }
}
