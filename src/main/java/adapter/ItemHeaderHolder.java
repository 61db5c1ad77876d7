/*
 * Caches the header row's title and counter views in the row's tag.
 */
package adapter;

import android.widget.TextView;

public class ItemHeaderHolder {

    public TextView tvHeader;
    public TextView tvCounter;
}
