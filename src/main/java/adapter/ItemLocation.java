/*
 * Data record for a location: city, state, country, a type string, a URL, and an integer results
 * flag. It has no logic beyond getters and setters, and nothing checks the stored values.
 */
package adapter;

public class ItemLocation {

    private String
            LocationCity,
            LocationState,
            LocationCountry,
            LocationType;

    private String LocationURL;

    /**
     * Not a constructor argument; it stays 0 until setHasResults is called.
     */
    private int HasResults = 0;

    /**
     * Argument order is city, state, country, type, URL; all are stored as given without checks.
     */
    public ItemLocation(String city, String state, String country, String type, String URL) {
        this.LocationCity = city;
        this.LocationState = state;
        this.LocationCountry = country;
        this.LocationType = type;
        this.LocationURL = URL;
    }

    public String getLocationCity() {
        return LocationCity;
    }

    public void setLocationCity(String locationCity) {
        LocationCity = locationCity;
    }

    public String getLocationState() {
        return LocationState;
    }

    public void setLocationState(String locationState) {
        LocationState = locationState;
    }

    public String getLocationCountry() {
        return LocationCountry;
    }

    public void setLocationCountry(String locationCountry) {
        LocationCountry = locationCountry;
    }

    public String getLocationType() {
        return LocationType;
    }

    public void setLocationType(String locationType) {
        LocationType = locationType;
    }

    public String getLocationURL() {
        return LocationURL;
    }

    public void setLocationURL(String locationURL) {
        LocationURL = locationURL;
    }

    public int getHasResults() {
        return HasResults;
    }

    public void setHasResults(int hasResults) {
        HasResults = hasResults;
    }
}
