/*
 * A ListView that draws a copy of the current section's header row over its top edge. onScroll
 * walks upward from the first visible row to the nearest pinned-type row, then builds and measures
 * that row's view only when the header changes. dispatchDraw paints the copy after the rows once
 * the header has scrolled off. The adapter must implement PinnedSectionListAdapter; any other
 * adapter clears the pin.
 */
package helper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the section shown at the top pinned there while the list
 * scrolls.
 */
public class PinnedSectionListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * The adapter tells which view types are section headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    /**
     * -1 means no header is pinned.
     */
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ListAdapter adapter = getAdapter();
        // With firstVisibleItem 7 and a header at row 5, the loop steps down from 7 and stops at
        // 5.
        int header = firstVisibleItem;
        while (adapter instanceof PinnedSectionListAdapter && header >= 0 && header < totalItemCount
                && !((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(header))) {
            header--;
        }
        // No header at or above the top row, or the wrong adapter type, clears the pin.
        if (!(adapter instanceof PinnedSectionListAdapter) || header < 0 || header >= totalItemCount) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        // The view is only rebuilt when the section changes, so scrolling within a section reuses
        // it.
        if (header != pinnedPosition || pinnedView == null) {
            pinnedPosition = header;
            pinnedView = adapter.getView(header, null, this);
            if (pinnedView == null) return;
            // The width is exact at the list's width inside the padding; the height is
            // unspecified, so the row takes its natural height.
            pinnedView.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn only once its own row has scrolled above the top.
        if (pinnedView != null && (pinnedPosition < getFirstVisiblePosition()
                || getChildCount() > 0 && getChildAt(0).getTop() < getPaddingTop())) {
            canvas.save();
            // Offset by the padding, so the copy lines up with where the rows start.
            canvas.translate(getPaddingLeft(), getPaddingTop());
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }
}
