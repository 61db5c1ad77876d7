/*
 * Caches a template row's container, title and check views in the row's tag.
 */
package adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemTemplateHolder {
    public View rlItem;
    public TextView tvTitle;
    public ImageView ivCheck;
}
