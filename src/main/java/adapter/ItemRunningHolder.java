/*
 * Caches a running row's title, four icon views and container view in the row's tag.
 */
package adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemRunningHolder {


    public TextView tvTitle;

    public ImageView ivRemove, ivEdit, ivSee, ivRunning;

    public View rlRunningItem;

}
