/*
 * Main result row that holds one listing's text fields plus favorite, clicked and favorites-list
 * flags, and binds them into a cached row view. getView always reads the listing at the given
 * position in Singleton.AdapterItems and shows or hides each view depending on which fields are
 * null. It wires two taps: the extra icon removes the listing from favorites, and the row body
 * marks it clicked in Singleton.GlobalItems, opens FragmentItem and posts an adapter message. The
 * binding state lives in static Singleton fields that other rows share.
 */
package adapter;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovia.craigslistcheckerv2.FragmentItem;
import com.ralnovia.craigslistcheckerv2.R;
import com.ralnovia.craigslistcheckerv2.Singleton;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import messagecenter.AdapterMessage;
import messagecenter.FragmentChangeMessage;
import messagecenter.MessageCenter;

public class ItemMain implements InterfaceMain {

    private String
            Title,
            City,
            Region,
            Location,
            Url,
            ImageUrl,
            Price,
            DateTime;

    /**
     * FavoriteAdapter selects the close-icon style used in the favorites list; Favorite selects
     * the star style; Clicked controls the vSelected marker.
     */
    private boolean
            Favorite,
            Clicked,
            FavoriteAdapter = false;

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Argument order is the eight strings, then the favorite, clicked and favoriteAdapter flags;
     * nothing is checked.
     */
    public ItemMain(String title, String city, String region, String location, String url, String imageUrl, String price, String dateTime, boolean favorite, boolean clicked, boolean favoriteAdapter) {

        this.Title = title;
        this.City = city;
        this.Region = region;
        this.Location = location;
        this.Url = url;
        this.ImageUrl = imageUrl;
        this.Price = price;
        this.DateTime = dateTime;
        this.Favorite = favorite;
        this.Clicked = clicked;
        this.FavoriteAdapter = favoriteAdapter;

    }

    public boolean isFavoriteAdapter() {
        return FavoriteAdapter;
    }

    public void setFavoriteAdapter(boolean favoriteAdapter) {
        FavoriteAdapter = favoriteAdapter;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getRegion() {
        return Region;
    }

    public void setRegion(String region) {
        Region = region;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getDateTime() {
        return DateTime;
    }

    public void setDateTime(String dateTime) {
        DateTime = dateTime;
    }

    public boolean isFavorite() {
        return Favorite;
    }

    public void setFavorite(boolean favorite) {
        Favorite = favorite;
    }

    public boolean isClicked() {
        return Clicked;
    }

    public void setClicked(boolean clicked) {
        Clicked = clicked;
    }

    @Override
    public int getViewType() {
        return InterfaceMain.RowType.MAIN_ITEM.ordinal();
    }

    @Override
    public View getView(final int position, LayoutInflater inflater, View convertView, ViewGroup parent) {

        // Values come from the list entry at position, not from this object; the cast requires
        // that entry to be an ItemMain.
        final ItemMain item = (ItemMain) Singleton.AdapterItems.get(position);
        ItemMainHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_main, parent, false);
            holder = new ItemMainHolder();
            holder.rlMainItem = convertView.findViewById(R.id.rlMainItem);
            holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
            holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.rlImageContainer = convertView.findViewById(R.id.rlImageContainer);
            holder.vSelected = convertView.findViewById(R.id.vSelected);
            holder.ivExtra = (ImageView) convertView.findViewById(R.id.ivExtra);
            convertView.setTag(holder);
        } else {
            // A recycled view tagged with another row type's holder throws ClassCastException; the
            // method then logs it and returns null instead of a view.
            try {
                holder = (ItemMainHolder) convertView.getTag();
            } catch (ClassCastException cce) {
                cce.printStackTrace();
                return null;
            }
        }

        // Three icon states: in the favorites list a white close icon, elsewhere a gold star for a
        // favorite, and both remove the listing from favorites when tapped.
        if (item.isFavoriteAdapter()) {
            holder.ivExtra.setVisibility(View.VISIBLE);
            holder.ivExtra.setImageResource(R.drawable.close);
            holder.ivExtra.setColorFilter(Color.parseColor("#ffffff"));
            holder.ivExtra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Singleton.removeItemFromFavorites(item);
                }
            });
        } else {
            if (item.isFavorite()) {
                holder.ivExtra.setVisibility(View.VISIBLE);
                holder.ivExtra.setImageResource(R.drawable.favorite);
                holder.ivExtra.setColorFilter(Color.parseColor("#FFEFCF1B"));
                holder.ivExtra.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Singleton.removeItemFromFavorites(item);
                    }
                });
            } else {
                // Clearing the listener keeps a recycled view from removing an earlier listing.
                holder.ivExtra.setVisibility(View.GONE);
                holder.ivExtra.setOnClickListener(null);
            }
        }

        // Picasso shows the loading drawable until the image arrives; without an image URL the
        // container is hidden and the old drawable cleared so a recycled row shows no stale
        // picture.
        if (item.ImageUrl != null) {
            holder.rlImageContainer.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(item.ImageUrl)
                    .placeholder(R.drawable.loading)
                    .into(holder.ivImage);

        } else {
            holder.rlImageContainer.setVisibility(View.GONE);
            holder.ivImage.setImageDrawable(null);
        }

        if (item.Title != null) {
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(Html.fromHtml(item.Title));
        } else {
            holder.tvTitle.setVisibility(View.GONE);
        }

        if (item.Price != null) {
            holder.tvPrice.setVisibility(View.VISIBLE);
            // A numeric price such as "1500" is parsed and formatted by Singleton.priceToString;
            // any other text is rendered as HTML; both get a "$" prefix.
            if (Singleton.isParsable(item.Price, "double")) {
                double dPrice = Double.parseDouble(item.Price);
                holder.tvPrice.setText("$" + Singleton.priceToString(dPrice));
            } else {
                holder.tvPrice.setText("$" + Html.fromHtml(item.Price));
            }
        } else {
            holder.tvPrice.setVisibility(View.GONE);
        }

        // The location line is always visible and falls back to the city when Location is null.
        if (item.Location != null) {
            holder.tvLocation.setVisibility(View.VISIBLE);
            holder.tvLocation.setText(Html.fromHtml(item.Location));
        } else {
            holder.tvLocation.setText(Html.fromHtml(item.City));
            holder.tvLocation.setVisibility(View.VISIBLE);
        }

        if (item.DateTime != null) {
            holder.tvDate.setVisibility(View.VISIBLE);

            try {
                // The pattern expects a four-digit year, month and day, a space, then 24-hour
                // hours and minutes; SimpleDateFormat uses the default locale and time zone.
                Date date = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm").parse(item.DateTime);

                holder.tvDate.setText(Html.fromHtml(item.DateTime));
                // On success the text is the elapsed span from the parsed date to Singleton.date,
                // as formatted by returnElapsedDate.
                String sDate = Singleton.returnElapsedDate(date, Singleton.date);
                holder.tvDate.setText(sDate);
            } catch (ParseException pe) {
                pe.printStackTrace();
                holder.tvDate.setText(Html.fromHtml(item.DateTime));
            }
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }

        // Sets Singleton.currentItem and the clicked flags first, then requests FragmentItem in
        // container_Subfragment with slide animations, then posts AdapterMessage code 0 with no
        // payload.
        holder.rlMainItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Singleton.currentItem = item;
                item.setClicked(true);
                // Marks the matching listing in Singleton.GlobalItems too, comparing URLs and
                // stopping at the first match.
                for (int i = 0; i < Singleton.GlobalItems.size(); i++) {
                    ItemMain global = Singleton.GlobalItems.get(i);
                    try {
                        if (global.getUrl().contentEquals(item.getUrl())) {
                            global.setClicked(true);
                            break;
                        }
                    } catch (NullPointerException npe){
                        npe.printStackTrace();
                    }
                }

                MessageCenter.send(new FragmentChangeMessage(
                        R.id.container_Subfragment,
                        R.anim.slidein_fromright,
                        R.anim.slideout_to_left,
                        new FragmentItem())
                );

                MessageCenter.send(new AdapterMessage<ItemMain>(0, null));

            }
        });

        // vSelected marks rows already opened; both branches set visibility so recycled views do
        // not keep the old state.
        if (!item.isClicked()){
            holder.vSelected.setVisibility(View.GONE);
        } else {
            holder.vSelected.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

}
