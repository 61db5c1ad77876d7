/*
 * Footer row that asks for more results. It keeps the search string, city, region, city URL and a
 * result offset. Tapping its text builds an ItemBasic whose URL is the search string followed by
 * "s=" and the offset, then posts it through MessageCenter.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnovia.craigslistcheckerv2.R;
import com.ralnovia.craigslistcheckerv2.Singleton;

import messagecenter.AdapterMessage;
import messagecenter.MessageCenter;

public class ItemLoadMore implements InterfaceMain {

    private final String
            SearchString,
            City,
            Region,
            CityUrl;

    private final int Amount;

    public ItemLoadMore(String searchString, String city, String region, String cityUrl, int amount) {
        this.SearchString = searchString;
        this.City = city;
        this.Region = region;
        this.CityUrl = cityUrl;
        this.Amount = amount;
    }

    @Override
    public int getViewType() {
        return InterfaceMain.RowType.LOADMORE_ITEM.ordinal();
    }

    @Override
    public View getView(int position, LayoutInflater inflater, View convertView, ViewGroup parent) {

        final ItemLoadMore item = (ItemLoadMore) Singleton.AdapterItems.get(position);
        ItemLoadMoreHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_loadmore, parent, false);
            holder = new ItemLoadMoreHolder();
            holder.tvLoadMore = (TextView) convertView.findViewById(R.id.tvLoadMore);
            convertView.setTag(holder);
        } else {
            holder = (ItemLoadMoreHolder) convertView.getTag();
        }

        // The listener is set on every bind so a recycled view fires with this row's own values.
        holder.tvLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No separator is added: with SearchString ending in "&" and Amount 120, the URL
                // ends "&s=120".
                ItemBasic newItem = new ItemBasic(SearchString + "s=" + Amount, CityUrl, City, Region);
                // Sends it as an AdapterMessage with code 2; the row itself does nothing further.
                MessageCenter.send(new AdapterMessage<>(2, newItem));
            }
        });

        return convertView;
    }

    @Override
    public String getCity() {
        return City;
    }
}
