/*
 * Caches the load-more row's single text view in the row's tag.
 */
package adapter;

import android.widget.TextView;

public class ItemLoadMoreHolder {

    public TextView tvLoadMore;
}
