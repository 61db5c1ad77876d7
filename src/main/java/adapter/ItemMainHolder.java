/*
 * Caches a main row's text, image and container views in the row's tag so rebinding skips
 * findViewById.
 */
package adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemMainHolder {

    public TextView
            tvTitle,
            tvPrice,
            tvLocation,
            tvDate;

    public ImageView
            ivImage,
            ivExtra;

    public View
            rlImageContainer,
            rlMainItem,
            vSelected;

}
