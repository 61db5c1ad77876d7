/*
 * Section header row for the mixed list that shows a capitalized city with its region and a
 * counter. getView reuses a recycled view when one is passed in. It then reads the header stored
 * at that position in Singleton.AdapterItems and fills the two cached text views.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnovia.craigslistcheckerv2.R;
import com.ralnovia.craigslistcheckerv2.Singleton;

import java.util.Locale;

public class ItemHeader implements InterfaceMain {

    private final String
            City,
            Region;

    /**
     * Shown in tvCounter; starts at 1 until setChildCount changes it.
     */
    private int ChildCount = 1;

    public ItemHeader(String city, String region) {
        this.City = city;
        this.Region = region;
    }

    @Override
    public int getViewType() {
        return InterfaceMain.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(int position, LayoutInflater inflater, View convertView, ViewGroup parent) {

        // The cast requires the entry at this position to be an ItemHeader.
        final ItemHeader item = (ItemHeader) Singleton.AdapterItems.get(position);
        ItemHeaderHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_header, parent, false);
            holder = new ItemHeaderHolder();
            holder.tvHeader = (TextView) convertView.findViewById(R.id.tvHeader);
            holder.tvCounter = (TextView) convertView.findViewById(R.id.tvCounter);
            convertView.setTag(holder);
        } else {
            holder = (ItemHeaderHolder) convertView.getTag();
        }

        // Upper-cases the first character with the default locale, so "paris" becomes "Paris"; an
        // empty City makes substring throw.
        String city = item.City.substring(0, 1).toUpperCase(Locale.getDefault()) + item.City.substring(1);
        String region = item.Region;

        holder.tvHeader.setText(city + ", " + region);
        holder.tvCounter.setText(String.valueOf(ChildCount));

        return convertView;
    }

    @Override
    public String getCity() {
        return City;
    }

    public void setChildCount(int childCount) {
        ChildCount = childCount;
    }
}
