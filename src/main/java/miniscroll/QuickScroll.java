package miniscroll;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import adapter.ItemBasic;

/**
 * Fast-scroll bar laid over a list, taking touches only on its right strip, as wide as the index
 * bar. Dragging it moves a handle, scrolls the list to the row under the finger, shows that row's
 * indicator text and selects its label in the index bar. The rows are found from the quick-scroll
 * items, whose offsets are in bar pixels and whose order is the list's order.
 */
public class QuickScroll extends RelativeLayout {

    /**
     * The strip width in dp. At density 2 it is 80 px.
     */
    private static final int BAR_WIDTH_DP = 40;

    private ListView list;
    private Scrollable scrollable;
    private RelativeLayout indexBar;
    private List<ItemBasic> items = new ArrayList<>();
    private final View handle;
    private final TextView indicator;
    private final GradientDrawable handleBackground = new GradientDrawable();
    private int handleInactive, handleActive;
    private int fadeDuration;

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast truncates, e.g. 40 × 1.5 = 60 px.
        int barWidth = (int) (BAR_WIDTH_DP * getResources().getDisplayMetrics().density);
        handle = new View(context);
        handle.setBackground(handleBackground);
        // The height stays 0 until setHandleBarSize. The width alone sets the touch strip.
        LayoutParams handleParams = new LayoutParams(barWidth, 0);
        handleParams.addRule(ALIGN_PARENT_RIGHT);
        addView(handle, handleParams);
        indicator = new TextView(context);
        indicator.setGravity(Gravity.CENTER_VERTICAL);
        indicator.setVisibility(View.INVISIBLE);
        indicator.setMaxLines(1);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        // Keeps the indicator just left of the strip.
        params.rightMargin = barWidth;
        addView(indicator, params);
    }

    /** This bar has a single kind and look, so type and style choose nothing. */
    public void init(int type, ListView list, Scrollable scrollable, int style, RelativeLayout indexBar) {
        this.list = list;
        this.scrollable = scrollable;
        this.indexBar = indexBar;
    }

    public void setFadeDuration(int duration) {
        fadeDuration = duration;
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        indicator.setPadding(left, top, right, bottom);
    }

    public void setTextSize(int unit, float size) {
        indicator.setTextSize(unit, size);
    }

    public void setIndicatorColor(int background, int border, int text) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(background);
        drawable.setStroke(2, border);
        indicator.setBackground(drawable);
        indicator.setTextColor(text);
    }

    public void setHandlebarColor(int inactive, int active, int stroke) {
        handleInactive = inactive;
        handleActive = active;
        handleBackground.setColor(inactive);
        handleBackground.setStroke(2, stroke);
    }

    /**
     * Kept as given, not copied. Its order must match the list's rows.
     */
    public void setQuickScrollItems(List<ItemBasic> items) {
        this.items = items;
    }

    public void setHandleBarSize(float size) {
        // addView has already set the layout params. The cast truncates the size.
        handle.getLayoutParams().height = (int) size;
        handle.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no list or items, touches pass to the views below.
        if (list == null || items.isEmpty()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down left of the strip is refused, so the whole gesture stays with the list. A
                // down on the strip falls through to MOVE on purpose.
                if (event.getX() < getWidth() - handle.getWidth()) return false;
            case MotionEvent.ACTION_MOVE:
                handleBackground.setColor(handleActive);
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleBackground.setColor(handleInactive);
                // Fades over fadeDuration, then hides. A new drag cancels the fade in scrollTo.
                indicator.animate().alpha(0f).setDuration(fadeDuration).withEndAction(() -> indicator.setVisibility(View.INVISIBLE));
                return true;
        }
        return false;
    }

    private void scrollTo(float y) {
        // The row is the last one whose offset is at or above the finger.
        int position = 0;
        // Starts at 1, so item 0 is chosen for any y above item 1. E.g. offsets 0, 100, 250 with y
        // 180 give position 1.
        for (int i = 1; i < items.size() && items.get(i).getWhere() <= y; i++) {
            position = i;
        }
        list.setSelection(scrollable.getScrollPosition(position, 0));

        String city = scrollable.getIndicatorForPosition(position, 0);
        indicator.setText(city);
        // Cancels a running fade, so its end action cannot hide the indicator again.
        indicator.animate().cancel();
        indicator.setAlpha(1f);
        indicator.setVisibility(View.VISIBLE);
        // Kept inside the view, e.g. height 1000, indicator 50 and y 990 give 950.
        indicator.setY(Math.max(0, Math.min(y, getHeight() - indicator.getHeight())));
        // Centred on the finger, then clamped the same way.
        handle.setY(Math.max(0, Math.min(y - handle.getHeight() / 2f, getHeight() - handle.getHeight())));

        for (int i = 0; i < indexBar.getChildCount(); i++) {
            View label = indexBar.getChildAt(i);
            // Labels are tagged with the Integer hash of their city text. Only the match is
            // selected, and all others are cleared.
            label.setSelected(label.getTag() != null && label.getTag().equals(city.hashCode()));
        }
    }
}
