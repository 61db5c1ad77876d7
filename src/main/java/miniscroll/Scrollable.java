package miniscroll;

/**
 * What QuickScroll asks of the list's adapter.
 */
public interface Scrollable {

    /**
     * QuickScroll always passes 0 as the group position.
     */
    String getIndicatorForPosition(int childposition, int groupposition);

    int getScrollPosition(int childposition, int groupposition);
}
