/*
 * Contract for mixed list rows that build their own views, report a view type from RowType
 * ordinals, and expose a city.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface InterfaceMain {

    public View getView(int position, LayoutInflater inflater, View convertView, ViewGroup parent);

    public int getViewType();

    public String getCity();

    public enum RowType {

        MAIN_ITEM, HEADER_ITEM, LOADMORE_ITEM
    }

}
