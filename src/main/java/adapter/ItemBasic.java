/*
 * Plain data record with no behavior beyond getters and setters. It holds URL, city URL, city name
 * and region strings, an integer type, float values for position, size and text size, and a child
 * count. One constructor fills the four strings; the other fills only a name and a type.
 */
package adapter;

import com.ralnovia.craigslistcheckerv2.Singleton;

public class ItemBasic {

    private String
            Url,
            CityUrl,
            CityName,
            RegionName;

    private int Type;
    private float Where = 0f;
    private float Size = 0f;
    /**
     * Defaults to 15 multiplied by Singleton.DEVICE_DPI, read when the object is created.
     */
    private float TextSize = 15 * Singleton.DEVICE_DPI;

    private int ChildCount = 0;

    /**
     * ItemLoadMore uses this form to carry a next-page search URL, city URL, city and region.
     */
    public ItemBasic(String url, String cityUrl, String cityName, String region){
        this.Url = url;
        this.CityUrl = cityUrl;
        this.CityName = cityName;
        this.RegionName = region;
    }

    /**
     * Url, CityUrl and RegionName stay null here, so their getters return null.
     */
    public ItemBasic(String name, int type){
        this.CityName = name;
        this.Type = type;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getCityUrl() {
        return CityUrl;
    }

    public void setCityUrl(String cityUrl) {
        CityUrl = cityUrl;
    }

    public String getCityName() {
        return CityName;
    }

    public void setCityName(String cityName) {
        CityName = cityName;
    }

    public String getRegionName() {
        return RegionName;
    }

    public void setRegionName(String regionName) {
        RegionName = regionName;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public float getWhere() {
        return Where;
    }

    public void setWhere(float where) {
        Where = where;
    }

    public int getChildCount() {
        return ChildCount;
    }

    public void setChildCount(int childCount) {
        ChildCount = childCount;
    }

    public float getSize() {
        return Size;
    }

    public void setSize(float size) {
        Size = size;
    }

    public float getTextSize() {
        return TextSize;
    }

    public void setTextSize(float textSize) {
        TextSize = textSize;
    }
}
