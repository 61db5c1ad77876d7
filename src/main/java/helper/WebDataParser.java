/*
 * Turns server responses into app state. parseRawWebObject reads a JSON array: app-data objects
 * are walked key by key, acting on a few known keys and saving every string value as a preference,
 * while location and category lists go raw into the local database. parserRawListData trims a
 * search-results HTML page by plain string markers, cuts it into records and builds an ItemMain
 * for each record whose URL is not blocked. Its markers and offsets come from preferences with
 * built-in defaults, so string values saved by the JSON walk can change how listings are parsed.
 */
package helper;

import adapter.ItemBasic;
import adapter.ItemMain;

import android.util.Log;

import com.ralnovia.craigslistcheckerv2.Singleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDataParser {

    private final static String TAG = WebDataParser.class.getSimpleName();

    /**
     * For APP_DATA and CHECK_FLAG every object in the array is walked; for APP_LOCATION_LIST and
     * APP_CATEGORY_LIST the whole raw string is stored once and the loop ends after its first pass,
     * so an empty array stores nothing.
     */
    public void parseRawWebObject(String data, int Flag) throws JSONException {

        // Throws JSONException when data is not a JSON array, before anything is stored.
        JSONArray jArray = new JSONArray(data);

        for (int i=0; i < jArray.length(); i++) {
            // APP_DATA and CHECK_FLAG take the same path; each element must be a JSON object or
            // getJSONObject throws.
            if (Flag == WebService.APP_DATA) {
                parseJsonAppDataObject(jArray.getJSONObject(i));
            } else if (Flag == WebService.CHECK_FLAG) {
                parseJsonAppDataObject(jArray.getJSONObject(i));
            } else if (Flag == WebService.APP_LOCATION_LIST || Flag == WebService.APP_CATEGORY_LIST) {

                // Blocks the calling thread, retrying after a 50 ms pause, until the database
                // opens for writing.
                while (!Singleton.sqlDb.openWriteDB(TAG)){
                    //Make sure the database is ready for use before using it
                    Singleton.pause(50);
                }
                // Stores the full response string, not element i, under the list flag.
                Singleton.sqlDb.addDataToTable(Flag, data);
                Singleton.sqlDb.close(TAG);
                break;

            }
        }

    }

    /**
     * Walks keys depth-first: nested objects recurse, string values are acted on and saved, and
     * numbers, arrays or other types are skipped.
     */
    private void parseJsonAppDataObject(JSONObject jObject) throws JSONException, OutOfMemoryError {
        Log.d(TAG, "JsonAppDataObject");

        // Loop through returned JSONObject
        Iterator<String> keys = jObject.keys();

        while( keys.hasNext() ){
            String key = keys.next();
            if ( jObject.get(key) instanceof JSONObject ) {
                // When key is a JSONObject, call this function again for that object
                parseJsonAppDataObject(jObject.getJSONObject(key));
            } else if( jObject.get(key) instanceof String ) {
                Log.d(TAG, "String: " + jObject.getString(key));

                // A changed VERSION refetches both lists; an unchanged one still
                // refetches them when either table holds fewer than 10 rows.
                if(key.contentEquals(SavedPrefs.VERSION)){
                    // Runs before the save at the end of this branch, so the stored VERSION is
                    // still the previous one; an unset VERSION reads as empty and differs from any
                    // non-empty incoming value.
                    if(!SavedPrefs.getPref(Singleton.getAppContext(),SavedPrefs.VERSION,"")
                            .contentEquals(jObject.getString(key))){
                        // Get locations and categories
                        new WebService().webEvent(new int[]{WebService.GET, WebService.APP_LOCATION_LIST},null);
                        new WebService().webEvent(new int[]{WebService.GET, WebService.APP_CATEGORY_LIST},null);
                    } else {

                        // The database wait and the row counts run on a new thread instead of the
                        // caller's.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                while (!Singleton.sqlDb.openReadDB(TAG)){
                                    //Make sure the database is ready for use before using it
                                    Singleton.pause(50);
                                }

                                // Example: 250 locations but 3 categories still refetches both
                                // lists.
                                if(Singleton.sqlDb.getLocationCount() < 10
                                        || Singleton.sqlDb.getCategoryCount() < 10){
                                    new WebService().webEvent(new int[]{WebService.GET, WebService.APP_LOCATION_LIST},null);
                                    new WebService().webEvent(new int[]{WebService.GET, WebService.APP_CATEGORY_LIST},null);
                                }

                                Singleton.sqlDb.close(TAG);
                            }
                        }).start();

                    }
                } else if(key.contentEquals("MESSAGE3")){
                    String message = jObject.getString(key);
                    if(message.length() > 0){
                        Singleton.toastMessage(message);
                    }
                } else if(key.contentEquals("MESSAGE4")){
                    final String message = jObject.getString(key);
                    if(message.length() > 0){
                        // Shows the toast after 4000 ms on a separate thread; an interrupt only
                        // prints the stack trace and the toast still appears.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(4000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Singleton.toastMessage(message);
                            }
                        }).start();
                    }
                } else if (key.contentEquals("OTHERTITLE")){
                    // Get New App Details
                    String[] details = new String[4];
                    // The three companion keys are read when OTHERTITLE is seen; if any is missing
                    // getString throws and the walk stops before OTHERTITLE is saved.
                    details[0] = jObject.getString("OTHERTITLE");
                    details[1] = jObject.getString("OTHERBUTTON1");
                    details[2] = jObject.getString("OTHERBUTTON2");
                    details[3] = jObject.getString("OTHERLINK");
                    // Every string value, known key or not, is then saved under its own key,
                    // including the keys parserRawListData reads its markers from.
                    Singleton.NEW_APP_DETAILS = details;
                }

                // Save data
                SavedPrefs.setPref(Singleton.getAppContext(), key, jObject.getString(key));
            }
        }
    }

    /**
     * Edits the caller's buffer in place: it is trimmed and each record is cut out as it is read.
     * Returns an empty list when no objStart marker is found.
     */
    public static List<ItemMain> parserRawListData(StringBuffer data, ItemBasic item, boolean detectBlockAds){

        // Get string parse restrictions for document
        String docStart = SavedPrefs.getPref(Singleton.getAppContext(),"docStart", "<li class=\"result-row\"");
        String docEnd = SavedPrefs.getPref(Singleton.getAppContext(),"docEnd", "<div class=\"search-legend bottom\">");
        String docExtraClip = SavedPrefs.getPref(Singleton.getAppContext(),"docExtraClip", "<h4 class=\"ban nearby\">");

        // Get string parse restrictions for array object
        String objStart = SavedPrefs.getPref(Singleton.getAppContext(),"objStart", "<li class=\"result-row\"");
        String objEnd = SavedPrefs.getPref(Singleton.getAppContext(),"objEnd", "</li>");

        // Get string parse restrictions for Url
        String urlStart = SavedPrefs.getPref(Singleton.getAppContext(),"urlStart", "<a href=\"");
        String urlEnd = SavedPrefs.getPref(Singleton.getAppContext(),"urlEnd", "\"");
        // Each padding is the length of its default start marker, so reading begins right after
        // it: <a href=" has 9 characters. A changed marker needs a matching padding, and a
        // non-numeric stored padding makes Integer.valueOf throw NumberFormatException.
        int urlStartPadding = Integer.valueOf(SavedPrefs.getPref(Singleton.getAppContext(),"urlStartPadding", "9"));

        // Get string parse restrictions for image
        String imgStart = SavedPrefs.getPref(Singleton.getAppContext(),"imgStart", "data-ids=\"");
        String imgEnd = SavedPrefs.getPref(Singleton.getAppContext(),"imgEnd", "\"");
        int imgStartPadding = Integer.valueOf(SavedPrefs.getPref(Singleton.getAppContext(),"imgStartPadding", "10"));
        String imgExtraStart = SavedPrefs.getPref(Singleton.getAppContext(),"imgExtraStart", "http://images.craigslist.org/");
        String imgExtraEnd = SavedPrefs.getPref(Singleton.getAppContext(),"imgExtraEnd", "_300x300.jpg");

        // Get string parse restrictions for price
        String priceStart = SavedPrefs.getPref(Singleton.getAppContext(),"priceStart", "<span class=\"result-price\">");
        String priceEnd = SavedPrefs.getPref(Singleton.getAppContext(),"priceEnd", "</span>");
        // Likewise 27 matches the default price marker, 36 the date marker, 28 the title marker
        // and 27 the location marker including its trailing space.
        int priceStartPadding = Integer.valueOf(SavedPrefs.getPref(Singleton.getAppContext(),"priceStartPadding", "27"));

        // Get string parse restrictions for date
        String dateStart = SavedPrefs.getPref(Singleton.getAppContext(),"dateStart", "<time class=\"result-date\" datetime=\"");
        String dateEnd = SavedPrefs.getPref(Singleton.getAppContext(),"dateEnd", "\"");
        int dateStartPadding = Integer.valueOf(SavedPrefs.getPref(Singleton.getAppContext(),"dateStartPadding", "36"));

        // Get string parse restrictions for title
        String titleStart = SavedPrefs.getPref(Singleton.getAppContext(),"titleStart", "class=\"result-title hdrlnk\">");
        String titleEnd = SavedPrefs.getPref(Singleton.getAppContext(),"titleEnd", "</a>");
        int titleStartPadding = Integer.valueOf(SavedPrefs.getPref(Singleton.getAppContext(),"titleStartPadding", "28"));

        // Get string parse restrictions for location
        String locationStart = SavedPrefs.getPref(Singleton.getAppContext(),"locationStart", "<span class=\"result-hood\"> ");
        String locationEnd = SavedPrefs.getPref(Singleton.getAppContext(),"locationEnd", "</span>");
        int locationStartPadding = Integer.valueOf(SavedPrefs.getPref(Singleton.getAppContext(),"locationStartPadding", "27"));

        StringBuffer object = new StringBuffer();
        List<ItemMain> items = new ArrayList<ItemMain>();

        // Remove the right portion of the web page document
        if(data.indexOf(docEnd) != -1){
            // The end cuts run before the start cut; docEnd and docExtraClip are checked
            // separately, so when both are present the earlier one ends the text.
            int index = data.indexOf(docEnd);
            data.replace(index,data.length(), "");
        } if(data.indexOf(docExtraClip) != -1){
            int index = data.indexOf(docExtraClip);
            data.replace(index,data.length(), "");
        }
        // Remove the left portion of the web page document
        int anotherIndex;
        // Without docStart the page head stays, but the loop below still looks only for objStart.
        if(data.indexOf(docStart) != -1){
            anotherIndex = data.indexOf(docStart);
            data.replace(0,anotherIndex, "");
        }

        String url,
                price,
                location,
                date,
                image,
                title;

        boolean savedItem;

        while(data.indexOf(objStart) != -1){

            int index = data.indexOf(objStart);

            // objEnd must follow each objStart, or indexOf returns -1 and substring throws.
            anotherIndex = data.indexOf(objEnd, index);
            String temp = data.substring(index, anotherIndex);
            object.append(temp);

            // Each field follows one pattern: find the start marker, skip the padding, read to the
            // first end marker after it; a missing start gives null, a missing end makes substring
            // throw.
            if((index = object.indexOf(urlStart)) != -1){
                anotherIndex = object.indexOf(urlEnd, index+urlStartPadding);
                url = object.substring(index += urlStartPadding, anotherIndex);
            } else {
                url = null;
            }
            if((index = object.indexOf(imgStart)) != -1) {
                anotherIndex = object.indexOf(imgEnd, index+imgStartPadding);
                image = object.substring(index += imgStartPadding, anotherIndex);
                // Example: data-ids 3:abc,3:def keeps abc and becomes imgExtraStart + abc +
                // imgExtraEnd. The digit-colon replaces remove every occurrence in the first id,
                // not just a leading one.
                String[] imageArray = image.split(",");
                if(imageArray.length > 0) {
                    // Remove first number and colon
                    imageArray[0] = imageArray[0].replace("0:","");
                    imageArray[0] = imageArray[0].replace("1:","");
                    imageArray[0] = imageArray[0].replace("2:","");
                    imageArray[0] = imageArray[0].replace("3:","");
                    imageArray[0] = imageArray[0].replace("4:","");
                    imageArray[0] = imageArray[0].replace("5:","");
                    imageArray[0] = imageArray[0].replace("6:","");
                    imageArray[0] = imageArray[0].replace("7:","");
                    imageArray[0] = imageArray[0].replace("8:","");
                    imageArray[0] = imageArray[0].replace("9:","");

                    image = imageArray[0];
                    image = imgExtraStart + image + imgExtraEnd;
                } else {
                    image = null;
                }
            } else {
                image = null;
            }
            if((index = object.indexOf(priceStart)) != -1) {
                anotherIndex = object.indexOf(priceEnd, index+priceStartPadding);
                price = object.substring(index += priceStartPadding, anotherIndex);
                // Only dollar signs are stripped, so $1,200 becomes 1,200.
                price = price.replace("$","");
        	} else {
                price = null;
            }
            if((index = object.indexOf(dateStart)) != -1){
                anotherIndex = object.indexOf(dateEnd, index+dateStartPadding);
                date = object.substring(index += dateStartPadding, anotherIndex);
            } else {
                date = null;
            }
        	if((index = object.indexOf(titleStart)) != -1) {
                anotherIndex = object.indexOf(titleEnd, index+titleStartPadding);
                title = object.substring(index += titleStartPadding, anotherIndex);
            } else {
                title = null;
            }
        	if((index = object.indexOf(locationStart)) != -1) {
        	    anotherIndex = object.indexOf(locationEnd, index+locationStartPadding);
        	    location = object.substring(index += locationStartPadding, anotherIndex);
            } else {
        	    location = null;
            }

            // With detectBlockAds set, each accepted URL joins BlockedItems, so a URL repeated
            // within this page is kept once and later parses skip it.
            if(!Singleton.BlockedItems.contains(url)) {
                if(detectBlockAds) Singleton.BlockedItems.add(url);
                // City and region come from the search item, not from the page.
                savedItem = Singleton.FavoriteItems.contains(url);

                ItemMain ad = new ItemMain(title, item.getCityName(), item.getRegionName(), location, url, image, price, date,
                        savedItem, false, false);
                items.add(ad);
            }

            if(data.indexOf(objStart) == -1) break;
            // index is found again because the field lookups reused it; the removed span stops
            // before objEnd, and the next search starts at the next objStart.
            anotherIndex = data.indexOf(objEnd, index=data.indexOf(objStart));
            data.replace(index, anotherIndex, "");
            // Emptied so the next record's markers are not matched against this record's text.
            object.setLength(0);
        }

        Log.d(TAG,"ITEMS PARSED = " + items.size());

        return items;

    }

}
