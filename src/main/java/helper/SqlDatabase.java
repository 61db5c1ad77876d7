/*
 * Stores and queries the app's local SQLite data: a location list and a category tree loaded from
 * JSON, saved-search settings in PREF_TABLE, filter rows in FILTER_TABLE, and listing results and
 * favorites in MAIN_TABLE. One static SQLiteDatabase and one static helper are shared by every
 * instance, so a caller opens with openReadDB or openWriteDB, runs the data methods, then calls
 * close; no data method opens the database itself. Saved searches are keyed by a title string:
 * location choices, the search string and category values are PREF_TABLE rows with that title, and
 * results are MAIN_TABLE rows whose Main_Pref holds it, while favorites use the fixed Main_Pref
 * "FAVORITE". Location pickers mark countries, states and cities as checked or partly checked by
 * counting the title's saved rows, and saving a city also saves similarly named cities of other
 * website IDs in the same state. Most methods catch IllegalStateException, log it and return
 * whatever they built so far.
 */
package helper;

import adapter.ItemBasic;
import adapter.ItemMain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseIntArray;

import com.ralnovia.craigslistcheckerv2.FragmentCategory;
import com.ralnovia.craigslistcheckerv2.FragmentLocation;
import com.ralnovia.craigslistcheckerv2.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqlDatabase {

    /**
     * Static, so every SqlDatabase instance reads and writes through the same connection; it stays
     * non-null after close and is replaced on the next successful open.
     */
    private static SQLiteDatabase database;
    /**
     * Also static: each constructor call replaces it, and close() closes whichever helper was
     * built last.
     */
    private static DatabaseHelper databaseHelper;
    private static final String TAG = "SQL TAG";
    /**
     * Set by a successful open and cleared by close; together with isOpen() it decides whether an
     * open call may replace the database field.
     */
    private static boolean IN_USE = false;
    private static final String DATABASE_NAME = "DATABASE_MAIN";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on databases created with a lower version.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String LOCATIONS_TABLE = "LOCATIONS_TABLE";
    private static final String LocationID = "LocationID";
    private static final String locationUrl = "locationUrl";
    private static final String locationCity = "locationCity";
    private static final String locationState = "locationState";
    private static final String locationCountry = "locationCountry";
    /**
     * Every location loaded by addingJSONLocationsToLocationsTable is stored with 1 here; the
     * counts and pickers filter on 1, while city matching looks at the other values.
     */
    private static final String LocationWebsiteID = "LocationWebsiteID";
    private static final String locationType = "locationType";
    private static final String PREF_TABLE = "PREF_TABLE";
    private static final String PrefID = "PrefID";
    private static final String Pref_LocationID = "Pref_LocationID";
    private static final String Pref_WebsiteID = "Pref_WebsiteID";
    /**
     * Separates the row kinds stored under one title in PREF_TABLE: "Location",
     * CURRENT_SEARCH_STRING and the CATEGORY_TYPE names.
     */
    private static final String Pref_Type = "Pref_Type";
    private static final String Pref_Extra = "Pref_Extra";
    private static final String Pref_SavedTitle = "Pref_SavedTitle";
    private static final String CATEGORIES_TABLE = "CATEGORIES_TABLE";
    private static final String CategoryID = "CategoryID";
    private static final String CategoryParentID = "CategoryParentID";
    private static final String CategoryTitle = "CategoryTitle";
    private static final String CategoryUrl = "CategoryUrl";
    private static final String FILTER_TABLE = "FILTER_TABLE";
    private static final String FilterID = "FilterID";
    private static final String Filter_Name = "Filter_Name";
    private static final String Filter_Value = "Filter_Value";
    private static final String Filter_CategoryParent = "Filter_CategoryParent";
    private static final String Filter_PrefName = "Filter_PrefName";
    public static final String CURRENT_CATEGORY = "CurrentCategory";
    public static final String CURRENT_CATEGORY_ID = "CurrentCategoryID";
    public static final String CURRENT_CATEGORY_PARENT = "CurrentCategoryParent";
    public static final String CURRENT_CATEGORY_PARENT_ID = "CurrentCategoryParentID";
    public static final String CURRENT_CATEGORY_URL = "CurrentCategoryUrl";
    public static final String CURRENT_SEARCH_STRING = "SearchString";
    /**
     * Fixed order of the five category row types; SaveCategoryToPrefs matches its k-th passed pair
     * against entry k, so callers must pass pairs in this order.
     */
    private static final String[] CATEGORY_TYPE = {CURRENT_CATEGORY, CURRENT_CATEGORY_ID,
            CURRENT_CATEGORY_PARENT, CURRENT_CATEGORY_PARENT_ID, CURRENT_CATEGORY_URL};
    private static final String MAIN_TABLE = "MAIN_TABLE";
    private static final String MainID = "MainID";
    /**
     * Holds either a saved-search title for automated results or the literal FAVORITE for favorite
     * items.
     */
    private static final String Main_Pref = "Main_Pref";
    private static final String Main_Title = "Main_Title";
    private static final String Main_City = "Main_City";
    private static final String Main_Region = "Main_Region";
    private static final String Main_Location = "Main_Location";
    private static final String Main_Url = "Main_Url";
    private static final String Main_ImageUrl = "Main_ImageUrl";
    private static final String Main_Price = "Main_Price";
    private static final String Main_DateTime = "Main_DateTime";

    /**
     * Each new instance swaps in a fresh helper for the shared static field; the database field is
     * left as is, so an already open connection stays in use until close.
     */
    public SqlDatabase(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * Because && binds tighter than ||, the check reads database == null || (!isOpen && !IN_USE):
     * the first call always opens, and later calls open only after close has run. It returns
     * false, keeping the current connection, when one is already open. SQLiteOpenHelper normally
     * hands back the same writable object here and falls back to read-only only on errors such as
     * a full disk. The argument is only logged.
     */
    public boolean openReadDB(String fromWhereIsThisCalled) {
        Log.d(TAG, "----------------> DATABASE EVENT <---------------- ReadDB " + fromWhereIsThisCalled);
        if (database == null || !database.isOpen() && !IN_USE) {
            IN_USE = true;
            database = databaseHelper.getReadableDatabase();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same rule as openReadDB; a false return means the existing connection, whichever open call
     * made it, is kept.
     */
    public boolean openWriteDB(String fromWhereIsThisCalled) {
        Log.d(TAG, "----------------> DATABASE EVENT <---------------- WriteDB " + fromWhereIsThisCalled);
        if (database == null || !database.isOpen() && !IN_USE) {
            IN_USE = true;
            database = databaseHelper.getWritableDatabase();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Closing the helper closes the connection it opened; the database field still points at the
     * closed object, whose isOpen() is then false, so the next open call can reopen. Clearing
     * IN_USE first lets that check pass.
     */
    public void close(String fromWhereIsThisCalled) {
        Log.d(TAG, "----------------> DATABASE EVENT <---------------- CloseDB " + fromWhereIsThisCalled);
        IN_USE = false;
        databaseHelper.close();
    }

    /**
     * Replaces the stored results of the given saved search with the passed items.
     */
    public void saveAutomatedResults(String savedTitle, List<ItemMain> itemMains){
        try {
            database.beginTransaction();
            // Reused for each item and cleared at the end of each pass so no value carries over to
            // the next row.
            ContentValues values = new ContentValues();
            // Runs inside this transaction, so the delete and the inserts commit together. Since
            // every row of this title is gone first, the update below finds a row only when the
            // list repeats a URL: a URL listed twice ends as one row holding the later item's
            // values.
            removeOldMainTablePref(savedTitle);
            for (int i = 0; i < itemMains.size(); i++) {
                ItemMain theItem = itemMains.get(i);
                String[] whereArgs = new String[]{theItem.getUrl(), savedTitle};
                values.put(Main_Pref, savedTitle);
                values.put(Main_Title, theItem.getTitle());
                values.put(Main_City, theItem.getCity());
                values.put(Main_Region, theItem.getRegion());
                values.put(Main_Location, theItem.getLocation());
                values.put(Main_Url, theItem.getUrl());
                values.put(Main_ImageUrl, theItem.getImageUrl());
                values.put(Main_Price, theItem.getPrice());
                values.put(Main_DateTime, theItem.getDateTime());
                // The match is on both URL and this title, so a URL stored under another title or
                // as a favorite keeps its own row.
                int result = database.update(MAIN_TABLE, values, Main_Url + " = ? AND " + Main_Pref + " = ?", whereArgs);
                // update returns the number of rows changed; 0 means the URL is not yet stored
                // under this title, so it is inserted.
                if (result == 0) {
                    database.insert(MAIN_TABLE, null, values);
                }
                values.clear();
            }
            // Commits the delete and all inserts at once.
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Upserts one favorite: the update matches the URL among FAVORITE rows only, so a result row
     * with the same URL under a saved title is left alone, and an insert follows only when no
     * favorite row had that URL. Calling it twice for one item therefore keeps a single row.
     */
    public void addFavoriteItem(ItemMain itemMain){
        try {
            Log.d(TAG, "addFavoriteItem " + itemMain.getUrl());
            database.beginTransaction();
            ContentValues values = new ContentValues();
            String[] whereArgs = new String[]{itemMain.getUrl(), "FAVORITE"};
            values.put(Main_Pref, "FAVORITE");
            values.put(Main_Title, itemMain.getTitle());
            values.put(Main_City, itemMain.getCity());
            values.put(Main_Region, itemMain.getRegion());
            values.put(Main_Location, itemMain.getLocation());
            values.put(Main_Url, itemMain.getUrl());
            values.put(Main_ImageUrl, itemMain.getImageUrl());
            values.put(Main_Price, itemMain.getPrice());
            values.put(Main_DateTime, itemMain.getDateTime());
            int result = database.update(MAIN_TABLE, values, Main_Url + " = ? AND " + Main_Pref + "= ?", whereArgs);
            if (result == 0) {
                database.insert(MAIN_TABLE, null, values);
            }
            values.clear();
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }
    /**
     * Deletes only the FAVORITE row for this URL; result rows of saved searches with the same URL
     * stay. The logged count is 0 when the item was not a favorite.
     */
    public void removeFavoriteItem(ItemMain itemMain){
        try {
            Log.d(TAG, "removeFavoriteItem");
            String[] whereArgs = new String[]{itemMain.getUrl(), "FAVORITE"};
            int deletedItemCount = database.delete(MAIN_TABLE, Main_Url + " = ? AND " + Main_Pref + "= ?", whereArgs);
            Log.d(TAG, deletedItemCount + " " + itemMain.getUrl() + " pref deleted.");
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Appends one ItemMain per favorite row to the caller's list without clearing it, so calling
     * twice on the same list doubles the entries.
     */
    public void getFavorites(List<ItemMain> favoritesList){
        try {
            // The FAVORITE marker is a literal in the SQL and matches the value addFavoriteItem
            // writes into Main_Pref.
            Cursor cursor = database.rawQuery("SELECT * FROM MAIN_TABLE WHERE Main_Pref = 'FAVORITE'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String Main_Title_TEXT = cursor.getString(cursor.getColumnIndex(Main_Title));
                    String Main_City_TEXT = cursor.getString(cursor.getColumnIndex(Main_City));
                    String Main_Region_TEXT = cursor.getString(cursor.getColumnIndex(Main_Region));
                    String Main_Location_TEXT = cursor.getString(cursor.getColumnIndex(Main_Location));
                    String Main_Url_TEXT = cursor.getString(cursor.getColumnIndex(Main_Url));
                    String Main_ImageUrl_TEXT = cursor.getString(cursor.getColumnIndex(Main_ImageUrl));
                    String Main_Price_TEXT = cursor.getString(cursor.getColumnIndex(Main_Price));
                    String Main_DateTime_TEXT = cursor.getString(cursor.getColumnIndex(Main_DateTime));
                    // The flag comes from the shared Singleton.FavoriteItems set at call time, not
                    // from this row's Main_Pref, so it is false for a stored favorite whose URL is
                    // not in that set.
                    boolean isFavorite = Singleton.FavoriteItems.contains(Main_Url_TEXT);
                    Log.d(TAG,"getting item: " + Main_Url_TEXT);
                    // The constructor call matches the one in loadAutomatedResults except for the
                    // last argument, which is true here and false there.
                    ItemMain item = new ItemMain(Main_Title_TEXT, Main_City_TEXT, Main_Region_TEXT, Main_Location_TEXT, Main_Url_TEXT, Main_ImageUrl_TEXT, Main_Price_TEXT, Main_DateTime_TEXT, isFavorite, false, true);
                    favoritesList.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }

    }

    /**
     * Adds the URL of each favorite row to the passed set; the set drops duplicates and nothing
     * already in it is removed.
     */
    public void setBasicFavorites(Set<String> basicFavoritesList){
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM MAIN_TABLE WHERE Main_Pref = 'FAVORITE'", null);
            Log.d(TAG,"Setting Basic Favorites");
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String Main_Url_TEXT = cursor.getString(cursor.getColumnIndex(Main_Url));
                    Log.d(TAG,"favorite item: " + Main_Url_TEXT);
                    basicFavoritesList.add(Main_Url_TEXT);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Removes every MAIN_TABLE row whose Main_Pref equals the argument, with no transaction of its
     * own; inside saveAutomatedResults it joins that method's transaction. Passing FAVORITE would
     * remove all favorites.
     */
    public void removeOldMainTablePref(String thePrefToRemove){
        try {
            String[] selectionArgs = new String[]{thePrefToRemove};
            int deletedItems = database.delete(MAIN_TABLE, Main_Pref + " = ?", selectionArgs);
            Log.d(TAG, deletedItems + " " + thePrefToRemove + " pref deleted.");
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Appends the title's stored results to the shared Singleton.GlobalItems list without clearing
     * it first, so whether old items remain depends on the caller.
     */
    public void loadAutomatedResults(String savedTitle){
        try {
            String[] selectionArgs = new String[]{savedTitle};
            Cursor cursor = database.rawQuery("SELECT * FROM MAIN_TABLE WHERE Main_Pref = ?", selectionArgs);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String Main_Title_TEXT = cursor.getString(cursor.getColumnIndex(Main_Title));
                    String Main_City_TEXT = cursor.getString(cursor.getColumnIndex(Main_City));
                    String Main_Region_TEXT = cursor.getString(cursor.getColumnIndex(Main_Region));
                    String Main_Location_TEXT = cursor.getString(cursor.getColumnIndex(Main_Location));
                    String Main_Url_TEXT = cursor.getString(cursor.getColumnIndex(Main_Url));
                    String Main_ImageUrl_TEXT = cursor.getString(cursor.getColumnIndex(Main_ImageUrl));
                    String Main_Price_TEXT = cursor.getString(cursor.getColumnIndex(Main_Price));
                    String Main_DateTime_TEXT = cursor.getString(cursor.getColumnIndex(Main_DateTime));
                    boolean isFavorite = Singleton.FavoriteItems.contains(Main_Url_TEXT);
                    ItemMain item = new ItemMain(Main_Title_TEXT, Main_City_TEXT, Main_Region_TEXT, Main_Location_TEXT, Main_Url_TEXT, Main_ImageUrl_TEXT, Main_Price_TEXT, Main_DateTime_TEXT, isFavorite, false, false);
                    Singleton.GlobalItems.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Upsert of the CURRENT_SEARCH_STRING row for a title: the update replaces its text if such a
     * row exists, otherwise one row is inserted, so repeated calls keep a single row.
     */
    public void addSearchStringToPrefs(String searchString, String savedTitle){
        try {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            String[] whereArgs = new String[]{CURRENT_SEARCH_STRING, savedTitle};
            values.put(Pref_LocationID, 62549); // fixed placeholder IDs for the search string entry
            values.put(Pref_WebsiteID, 62549);
            values.put(Pref_Type, CURRENT_SEARCH_STRING);
            values.put(Pref_Extra, searchString);
            values.put(Pref_SavedTitle, savedTitle);
            int result = database.update(PREF_TABLE, values, Pref_Type + " = ? AND " + Pref_SavedTitle + " = ?", whereArgs);
            if (result == 0) {
                database.insert(PREF_TABLE, null, values);
                Log.d(TAG, "search string inserted to prefs");
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (IllegalStateException e){
            Log.d(TAG,"IllegalStateException closing");
        }
    }

    /**
     * Returns the Pref_Extra of the title's CURRENT_SEARCH_STRING row, or an empty string when
     * there is none; if several rows match, the last one read wins.
     */
    public String getSearchStringFromPrefs(String savedTitle){
        String TEXT = "";
        try {
            String[] selectionArgs = new String[]{CURRENT_SEARCH_STRING, savedTitle};
            Cursor cursor = database.rawQuery("SELECT * FROM " + PREF_TABLE + " WHERE " + Pref_Type + " = ? AND " + Pref_SavedTitle + " = ?", selectionArgs);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    TEXT = cursor.getString(cursor.getColumnIndex(Pref_Extra));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        Log.d(TAG, "SEARCH STRING = " + TEXT);
        return TEXT;
    }

    /**
     * Counts the title's saved PREF_TABLE rows with website ID 1, the locally listed locations, by
     * walking the cursor. Rows of other website IDs added by city matching are not counted.
     */
    public int CheckCurrentStoredLocationsWithPassedPreferenceName(String SavedPrefsName) {
        int prefCount = 0;
        try {
            String[] selectionArgs = new String[]{SavedPrefsName, "1"};
            Cursor cursor = database.rawQuery("SELECT * FROM " + PREF_TABLE + " WHERE " + Pref_SavedTitle + " = ? AND " + Pref_WebsiteID + " = ?", selectionArgs);
            if (cursor != null) {
                cursor.moveToFirst();
                prefCount = 0;
                while (!cursor.isAfterLast()) {
                    prefCount += 1;
                    cursor.moveToNext();
                }
            }
            // a single saved location also becomes the displayed location name
            if (prefCount == 1) {
                cursor.moveToFirst();
                // Column 1 of PREF_TABLE is Pref_LocationID, so this looks up the one saved
                // location.
                String[] selectionArgs2 = new String[]{String.valueOf(cursor.getInt(1))};
                Cursor cursor2 = database.rawQuery("SELECT * FROM " + LOCATIONS_TABLE + " WHERE " + LocationID + " = ?", selectionArgs2);
                if (cursor2 != null) {
                    cursor2.moveToFirst();
                    while (!cursor2.isAfterLast()) {
                        if (Singleton.getAppContext() != null) {
                            // Column 3 of LOCATIONS_TABLE is locationCity; the name is stored only
                            // when the app context is available.
                            SavedPrefs.setPref(Singleton.getAppContext(), SavedPrefs.LOCATION_NAME, cursor2.getString(3));
                        }
                        cursor2.moveToNext();
                    }
                    cursor2.close();
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return prefCount;
    }

    /**
     * The first argument is matched against Pref_Type: passing "Location" removes every saved
     * location of the title and keeps its search string and category rows.
     */
    public void removePrefsLocations(String Extra, String SavedPrefName){
        try {
            database.beginTransaction();
            String[] selectionArgs = new String[]{Extra, SavedPrefName};
            int deletedItems = database.delete(PREF_TABLE, Pref_Type + " = ? AND " + Pref_SavedTitle + " = ?", selectionArgs);
            database.setTransactionSuccessful();
            database.endTransaction();
            Log.d(TAG, deletedItems + " locations deleted.");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The JSON is parsed before anything is removed, so malformed JSON throws here and leaves both
     * tables as they were.
     */
    public void addDataToTable(int initialFetchPref, String JSON) {
        Log.d(TAG, "addAll " + initialFetchPref);
        try {
            JSONArray jsonArray = new JSONArray(JSON);
            // APP_LOCATION_LIST reloads locations and APP_CATEGORY_LIST reloads categories. Any other
            // value parses the JSON and does nothing else.
            if (initialFetchPref == WebService.APP_LOCATION_LIST) {
                // The delete runs before and outside the insert helper's transaction and commits
                // on its own.
                removeLocations();
                addingJSONLocationsToLocationsTable(jsonArray);
            } else if (initialFetchPref == WebService.APP_CATEGORY_LIST) {
                removeCategories();
                addJSONCategoriesToCategoriesTable(jsonArray);
            }
        } catch (JSONException | IllegalStateException e) {
            e.printStackTrace();

        }
    }

    /**
     * Inserts one row per category object inside one transaction. All four keys are overwritten
     * for each object, so no value carries over from the previous row; CategoryID is the primary
     * key, so an ID already present makes insert return -1 and that row is not stored.
     */
    private int addJSONCategoriesToCategoriesTable(JSONArray jsonArrayCategories) {
        try {
            ContentValues contentValuesCategories = new ContentValues();
            database.beginTransaction();
            for (int i = 0; i < jsonArrayCategories.length(); i++) {
                JSONObject testObject;
                try {
                    testObject = jsonArrayCategories.getJSONObject(i);
                    if (testObject != null) {
                        contentValuesCategories.put(CategoryID, testObject.getString("categoryID"));
                        contentValuesCategories.put(CategoryParentID, testObject.getString("parentCategoryID"));
                        contentValuesCategories.put(CategoryTitle, testObject.getString("title"));
                        contentValuesCategories.put(CategoryUrl, testObject.getString("linkURL"));
                    }
                    // An object that failed to parse is skipped, so no row repeats the previous
                    // row's values.
                    database.insert(CATEGORIES_TABLE, null, contentValuesCategories);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Commits all inserted categories at once; the category count is only logged.
            database.setTransactionSuccessful();
            database.endTransaction();
            Log.d(TAG, "Categories count  = " + getCategoryCount());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return getLocationCount();
    }

    /**
     * Converts each location object to a row with website ID 1 and type City, tidying the city
     * name and country as below, all in one transaction.
     */
    private int addingJSONLocationsToLocationsTable(JSONArray jsonArrayLocations) {
        ContentValues contentValuesLocations = new ContentValues();
        try {
            database.beginTransaction();
            for (int i = 0; i < jsonArrayLocations.length(); i++) {
                try {
                    JSONObject testObject = jsonArrayLocations.getJSONObject(i);
                    if (testObject != null) {
                        contentValuesLocations.put(LocationWebsiteID, 1);
                        contentValuesLocations.put(locationType, "City");
                        // capitalize each word of the city name
                        String[] cityString = testObject.getString("City").replace(",", "").split(" ");
                        // Example: "new york, ny" loses its comma and splits into new, york, ny,
                        // building "New York Ny " whose trailing space trim removes.
                        StringBuffer buff = new StringBuffer();
                        for (String s : cityString) {
                            // An empty word, from two spaces in a row, is skipped.
                            if (s.isEmpty()) continue;
                            buff.append(s.substring(0, 1).toUpperCase());
                            buff.append(s.substring(1));
                            buff.append(" ");
                        }
                        // also capitalize the letter after the first hyphen
                        if (buff.indexOf("-") != -1) {
                            // Example: "wilkes-barre" becomes "Wilkes-barre " with the hyphen at
                            // index 6; replacing characters 6 to 8, "-b", with "-B" gives
                            // "Wilkes-Barre". Only the first hyphen is handled.
                            int index = buff.indexOf("-");
                            if (buff.length() + 2 > index) {
                                buff.replace(index, index + 2, buff.substring(index, index + 2).toUpperCase());
                            }
                        }
                        contentValuesLocations.put(locationCity, buff.toString().trim());
                        contentValuesLocations.put(locationState, testObject.getString("State").trim());
                        // Exact, case-sensitive matches; the stored "United States" is the name
                        // getListofCountries moves to position 1.
                        if (testObject.getString("Country").contentEquals("US")) {
                            contentValuesLocations.put(locationCountry, "United States");
                        } else if (testObject.getString("Country").contentEquals("Oceania")) {
                            contentValuesLocations.put(locationCountry, "Australia and Oceania");
                        } else {
                            contentValuesLocations.put(locationCountry, testObject.getString("Country").trim());
                        }
                        contentValuesLocations.put(locationUrl, testObject.getString("LinkURL"));
                    }
                    database.insert(LOCATIONS_TABLE, null, contentValuesLocations);
                } catch (JSONException e) {
                    // An entry that lacks a field is skipped and the rest still load.
                    e.printStackTrace();
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // The returned value is the row count of the whole table, which after removeLocations
        // equals the rows added here.
        Log.d(TAG, "Location count  = " + getLocationCount());
        return getLocationCount();
    }

    /**
     * Returns a new list holding the passed items followed by every category whose
     * CategoryParentID equals the given ID; the passed list is not changed. Parent ID 0 marks the
     * top level, so those children get level FIRST and deeper ones SECOND.
     */
    public ArrayList<FragmentCategory.CATEGORY_ITEM> getNextCategoriesLevel(ArrayList<FragmentCategory.CATEGORY_ITEM> category_items, int whichLevelCategoryID) {
        ArrayList<FragmentCategory.CATEGORY_ITEM> tempList = new ArrayList<>();
        try {
            tempList.addAll(category_items);
            String[] selectionArgs = new String[]{String.valueOf(whichLevelCategoryID)};
            Cursor cursor = database.rawQuery("SELECT * FROM " + CATEGORIES_TABLE + " WHERE " + CategoryParentID + " = ?", selectionArgs);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Log.d(TAG, "adding " + "item");
                    if (whichLevelCategoryID == 0) {
                        // Columns by position: 2 CategoryTitle, 0 CategoryID, 1 CategoryParentID,
                        // 3 CategoryUrl, matching the order onCreate declares.
                        tempList.add(
                                new FragmentCategory.CATEGORY_ITEM(FragmentCategory.CATEGORYLEVEL.FIRST, cursor.getString(2), false, cursor.getInt(0), cursor.getInt(1), cursor.getString(3)));
                    } else {
                        tempList.add(
                                new FragmentCategory.CATEGORY_ITEM(FragmentCategory.CATEGORYLEVEL.SECOND, cursor.getString(2), false, cursor.getInt(0), cursor.getInt(1), cursor.getString(3)));
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return tempList;
    }

    /**
     * Builds country entries for the location picker: one grouped row per country, each marked
     * from how many of its website-1 locations the title has saved.
     */
    public ArrayList<FragmentLocation.LOCATION_ITEM> getListofCountries(ArrayList<FragmentLocation.LOCATION_ITEM> location_items, String SavedPrefsName) {
        try {
            Map<String, Integer> map = new HashMap<>();
            // GROUP BY gives one row per locationCountry; SELECT * still puts the table's columns
            // first, so column 5 below is the country name.
            Cursor cursor = database.rawQuery("SELECT *, COUNT(*) AS Expr1, MAX(LocationID) AS dupes FROM LOCATIONS_TABLE GROUP BY locationCountry HAVING (COUNT(*) >= 1)", null);
            String[] selectionArgs2 = new String[]{SavedPrefsName, "1"};
            // Joins each saved website-1 Pref_LocationID of the title back to its location; column
            // 2 is locationCountry and column 3 locationState.
            Cursor cursor2 = database.rawQuery("SELECT LOCATIONS_TABLE.LocationID, PREF_TABLE.Pref_LocationID AS Expr1, LOCATIONS_TABLE.locationCountry, LOCATIONS_TABLE.locationState FROM LOCATIONS_TABLE INNER JOIN PREF_TABLE ON LOCATIONS_TABLE.LocationID = PREF_TABLE.Pref_LocationID WHERE Pref_SavedTitle = ? AND Pref_WebsiteID = ?", selectionArgs2);
            if (cursor2 != null) {
                cursor2.moveToFirst();
                while (!cursor2.isAfterLast()) {
                    if (map.get(cursor2.getString(2)) != null) {
                        map.put(cursor2.getString(2), map.get(cursor2.getString(2)) + 1); //adds one if item is already there to get the count
                    } else {
                        map.put(cursor2.getString(2), 1); //first saved item of this country
                    }
                    cursor2.moveToNext();
                }
                cursor2.close();
            }
            int totalCount, savedCount;
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    FragmentLocation.LOCATION_ITEM item = new FragmentLocation.LOCATION_ITEM(FragmentLocation.LOCATIONLEVEL.COUNTRY, cursor.getString(5), false, cursor.getInt(0), cursor.getInt(1), 0);
                    totalCount = getStateCountOfCountry(item.Get_item_name());
                    if (map.get(item.Get_item_name()) != null) {
                        savedCount = map.get(item.Get_item_name());
                    } else savedCount = 0;
                    Log.d(TAG, "saved = " + savedCount + " || total = " + totalCount);
                    // Example: a country with 3 website-1 locations and 3 saved is checked; with 1
                    // saved it shows a child count of 1; with none it stays unchecked and without
                    // a count.
                    if (savedCount == totalCount && savedCount > 0) {
                        item.Set_ItemisChecked(true);
                    } else if (savedCount > 0) {
                        item.Set_ChildItemCount(savedCount);
                    }
                    // add(1, ...) needs the passed list to hold at least one item already; on an
                    // empty list it throws IndexOutOfBoundsException, which the catch below takes,
                    // ending the loop.
                    if (cursor.getString(5).contentEquals("United States")) {
                        location_items.add(1, item);
                    } else location_items.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException | IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
        return location_items;
    }

    /**
     * Counts only website-1 locations of the country, so the total is comparable with the saved
     * counts built from website-1 prefs.
     */
    private int getStateCountOfCountry(String theCountry) {
        int stateCount = 0;
        try {
            String[] selectionArgs = new String[]{theCountry, "1"};
            Cursor cursor = database.rawQuery("SELECT * FROM " + LOCATIONS_TABLE + " WHERE " + locationCountry + " = ? AND " + LocationWebsiteID + " = ?", selectionArgs);
            stateCount = cursor.getCount();
            cursor.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return stateCount;

    }

    /**
     * Same approach as getListofCountries one level down: grouped state rows of the given country
     * with website ID 1, each compared with the title's saved count for that state name.
     */
    public ArrayList<FragmentLocation.LOCATION_ITEM> getListofStates(String theCountry, ArrayList<FragmentLocation.LOCATION_ITEM> location_items, String SavedPrefsName) {
        try {
            String[] groupArgs = new String[]{theCountry, "1"};
            Map<String, Integer> map = new HashMap<>();
            Cursor cursor = database.rawQuery("SELECT *, COUNT(*) AS Expr1, MAX(LocationID) AS dupes FROM " + LOCATIONS_TABLE + " WHERE " + locationCountry + " = ? AND " + LocationWebsiteID + " = ? GROUP BY " + locationState + " HAVING (COUNT(*) >= 1)", groupArgs);
            String[] selectionArgs2 = new String[]{SavedPrefsName, "1"};
            Cursor cursor2 = database.rawQuery("SELECT LOCATIONS_TABLE.LocationID, PREF_TABLE.Pref_LocationID AS Expr1, LOCATIONS_TABLE.locationCountry, LOCATIONS_TABLE.locationState FROM LOCATIONS_TABLE INNER JOIN PREF_TABLE ON LOCATIONS_TABLE.LocationID = PREF_TABLE.Pref_LocationID WHERE Pref_SavedTitle = ? AND Pref_WebsiteID = ?", selectionArgs2);
            if (cursor2 != null) {
                cursor2.moveToFirst();
                while (!cursor2.isAfterLast()) {
                    // Column 3 of the join is locationState; counts are keyed by state name alone,
                    // across all countries.
                    if (map.get(cursor2.getString(3)) != null) {
                        map.put(cursor2.getString(3), map.get(cursor2.getString(3)) + 1); //adds one if item is already there to get the count
                    } else {
                        map.put(cursor2.getString(3), 1); //first saved item of this state
                    }
                    cursor2.moveToNext();
                }
                cursor2.close();
            }
            int totalCount, savedCount;
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Column 4 of the grouped row is locationState.
                    FragmentLocation.LOCATION_ITEM item = new FragmentLocation.LOCATION_ITEM(FragmentLocation.LOCATIONLEVEL.STATE, cursor.getString(4), false, cursor.getInt(0), cursor.getInt(1), 0);
                    // The total is looked up by state name only, again across countries.
                    totalCount = getCityCountOfState(item.Get_item_name());
                    Log.d(TAG, item.Get_item_name());
                    if (map.get(item.Get_item_name()) != null) {
                        savedCount = map.get(item.Get_item_name());
                    } else savedCount = 0;
                    Log.d(TAG, "saved = " + savedCount + " || total = " + totalCount);
                    if (savedCount == totalCount && savedCount > 0) {
                        item.Set_ItemisChecked(true);
                    } else if (savedCount > 0) {
                        item.Set_ChildItemCount(savedCount);
                    }
                    location_items.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException | IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return location_items;
    }

    /**
     * Counts website-1 locations with this state name in any country.
     */
    private int getCityCountOfState(String theState) {
        int cityCount = 0;
        try {
            String[] selectionArgs = new String[]{theState, "1"};
            Cursor cursor = database.rawQuery("SELECT * FROM " + LOCATIONS_TABLE + " WHERE " + locationState + " = ? AND " + LocationWebsiteID + " = ?", selectionArgs);
            cityCount = cursor.getCount();
            cursor.close();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return cityCount;
    }

    /**
     * Number of MAIN_TABLE rows stored under this title, which after saveAutomatedResults is the
     * number of distinct URLs last saved for it.
     */
    public int getAutomatedPrefResultsCount(String preferenceName){
        int tempCount = 0;
        try {
            String[] selectionArgs = new String[]{preferenceName};
            Cursor cursor = database.rawQuery("SELECT * FROM " + MAIN_TABLE + " WHERE " + Main_Pref + " = ?", selectionArgs);
            if (cursor != null) {
                tempCount = cursor.getCount();
                cursor.close();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return tempCount;
    }

    /**
     * Lists the website-1 cities of the state, marking each checked when the title has any
     * PREF_TABLE row for its location ID; that costs one extra query per city.
     */
    public ArrayList<FragmentLocation.LOCATION_ITEM> getListofCities(String theState, ArrayList<FragmentLocation.LOCATION_ITEM> location_items, String SavedPrefsName) {
        try {
            String[] selectionArgs = new String[]{theState, "1"};
            Cursor cursor = database.rawQuery("SELECT * FROM " + LOCATIONS_TABLE + " WHERE " + locationState + " = ? AND " + LocationWebsiteID + " = ?", selectionArgs);
            Log.d(TAG, "got here " + selectionArgs[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Log.d(TAG, "adding " + "item");

                    // Column 3 is locationCity, 0 LocationID and 1 LocationWebsiteID.
                    FragmentLocation.LOCATION_ITEM item = new FragmentLocation.LOCATION_ITEM(FragmentLocation.LOCATIONLEVEL.CITY, cursor.getString(3), false, cursor.getInt(0), cursor.getInt(1), 0);
                    item.Set_ItemisChecked(CheckIfCityItemIsChecked(item.Get_SQLLocationID(), SavedPrefsName));
                    location_items.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return location_items;
    }

    /**
     * Checked means at least one PREF_TABLE row of this title points at the location ID, whatever
     * its type or website ID.
     */
    private boolean CheckIfCityItemIsChecked(int locationID, String theSavedPrefsName) {
        boolean itemIsChecked = false;
        try {
            String[] selectionArgs = new String[]{String.valueOf(locationID), theSavedPrefsName};
            Cursor cursor = database.rawQuery("SELECT * FROM " + PREF_TABLE + " WHERE " + Pref_LocationID + " = ? AND " + Pref_SavedTitle + " = ?", selectionArgs);
            Log.d(TAG, "got here " + selectionArgs[0] + "  " + selectionArgs[1]);
            if (cursor != null && cursor.getCount() > 0) {
                Log.d(TAG, "item is checked");
                itemIsChecked = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return itemIsChecked;
    }

    /**
     * Counts every location row of all website IDs.
     */
    public int getLocationCount() {
        int locationsCount = 0;

        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + LOCATIONS_TABLE, null);
            if (cursor != null) {
                locationsCount = cursor.getCount();
                cursor.close();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return locationsCount;
    }

    /**
     * With a null Extra every PREF_TABLE row of the title counts, including its search string and
     * category rows; otherwise only rows whose Pref_Type equals Extra. Example: a title with 4
     * saved locations, one search string and 5 category rows gives 10 for null and 4 for
     * "Location".
     */
    public int getPrefSpecificSavedTitleCount(String Extra, String SavedPrefsName) {
        int locationsCount = 0;
        try {
            if (Extra == null) {
                String[] selectionArgs = new String[]{SavedPrefsName};
                Cursor cursor = database.rawQuery("SELECT * FROM " + PREF_TABLE + " WHERE " + Pref_SavedTitle + " = ?", selectionArgs);
                if (cursor != null) {
                    locationsCount = cursor.getCount();
                    cursor.close();
                }
            } else {
                String[] selectionArgs = new String[]{Extra, SavedPrefsName};
                Cursor cursor = database.rawQuery("SELECT * FROM " + PREF_TABLE + " WHERE " + Pref_Type + " = ? AND " + Pref_SavedTitle + " = ?", selectionArgs);
                if (cursor != null) {
                    locationsCount = cursor.getCount();
                    cursor.close();
                }
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return locationsCount;
    }

    public int getCategoryCount() {
        int categoryCount = 0;
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + CATEGORIES_TABLE, null);
            if (cursor != null) {
                categoryCount = cursor.getCount();
                cursor.close();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return categoryCount;
    }

    /**
     * Removes every PREF_TABLE row of the title, including locations, search string and category
     * values, but leaves its FILTER_TABLE and MAIN_TABLE rows, which removePrefsFilter and
     * removeOldMainTablePref cover.
     */
    public void removePref_SavedTitle(String thePrefToRemove){
        try {
            database.beginTransaction();
            String[] selectionArgs = new String[]{thePrefToRemove};
            int deletedItems = database.delete(PREF_TABLE, Pref_SavedTitle + " = ?", selectionArgs);
            database.setTransactionSuccessful();
            database.endTransaction();
            Log.d(TAG, "Deleted " + thePrefToRemove + " contained " + deletedItems + " items.");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all rows without a transaction of its own; addDataToTable calls it right before
     * reloading.
     */
    public void removeLocations() {
        database.delete(LOCATIONS_TABLE, null, null);
    }

    public void removeCategories() {
        database.delete(CATEGORIES_TABLE, null, null);
    }

    /**
     * Appends filter rows; nothing is removed first, so the same data added twice is stored twice
     * unless removePrefsFilter ran in between.
     */
    public void addJSONFiltersToFiltersTable(String JSONArrayData){
        ContentValues contentValuesFilters = new ContentValues();
        try {
            database.beginTransaction();
            JSONArray jsonArrayFilters = null;
            // The try wraps the whole loop, so the first object missing a key ends the loop, and
            // the rows inserted before it are still committed below.
            try {
                jsonArrayFilters = new JSONArray(JSONArrayData);
                for (int i = 0; i < jsonArrayFilters.length(); i++) {
                    JSONObject testObject;
                    testObject = jsonArrayFilters.getJSONObject(i);
                    if (testObject != null) {
                        Log.d(TAG, testObject.getString("Filter_Name") + "    " + testObject.getString("Filter_Value"));
                        contentValuesFilters.put(Filter_Name, testObject.getString("Filter_Name"));
                        contentValuesFilters.put(Filter_Value, testObject.getString("Filter_Value"));
                        contentValuesFilters.put(Filter_CategoryParent, testObject.getString("Filter_CategoryParent"));
                        contentValuesFilters.put(Filter_PrefName, testObject.getString("Filter_PrefName"));
                    }
                    database.insert(FILTER_TABLE, null, contentValuesFilters);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The JSON keys are the column names, which are also the keys addJSONFiltersToFiltersTable
     * reads, so this array's toString() can be passed back to it.
     */
    public JSONArray getFilterSavedData(String SavedPrefsName) {
        JSONArray filterSavedData = new JSONArray();
        try {
            String[] selectionArgs = new String[]{SavedPrefsName};
            Cursor cursor = database.rawQuery("SELECT * FROM " + FILTER_TABLE + " WHERE " + Filter_PrefName + " = ?", selectionArgs);
            Log.d(TAG, "filter name = " + selectionArgs[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    JSONObject item = new JSONObject();
                    try {
                        String name = cursor.getString(cursor.getColumnIndex(Filter_Name));
                        String value = cursor.getString(cursor.getColumnIndex(Filter_Value));
                        String categoryParent = cursor.getString(cursor.getColumnIndex(Filter_CategoryParent));
                        String prefName = cursor.getString(cursor.getColumnIndex(Filter_PrefName));
                        item.put(Filter_Name, name);
                        item.put(Filter_Value, value);
                        item.put(Filter_CategoryParent, categoryParent);
                        item.put(Filter_PrefName, prefName);
                        filterSavedData.put(item);
                        Log.d(TAG, "Added Item\nName: " + name + "   Value: " + value);
                    } catch (JSONException e) {
                        Log.d(TAG, "Error Adding JSON Objects");
                    }
                    cursor.moveToNext();
                }
                Log.d(TAG, "Finished adding filter items");
                cursor.close();
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return filterSavedData;
    }

    /**
     * Returns the last matching row's URL, city and state, or empty strings when the ID is not
     * found; the first ItemBasic argument is always null here.
     */
    public ItemBasic getLocationItem(String theLocationID){
        String Url = "";
        String City = "";
        String State = "";
        try {
            String[] selectionArgs = new String[]{theLocationID};
            Cursor cursor = database.rawQuery("SELECT * FROM LOCATIONS_TABLE WHERE " + LocationID + " = ?", selectionArgs);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Url = cursor.getString(cursor.getColumnIndex(locationUrl));
                    State = cursor.getString(cursor.getColumnIndex(locationState));
                    City = cursor.getString(cursor.getColumnIndex(locationCity));
                    cursor.moveToNext();
                }
                cursor.close();
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return new ItemBasic(null, Url, City, State);
    }

    /**
     * Joins the Filter_Value of each of the title's filters whose name contains one of the listed
     * words, each followed by '&'. Example: matching values V1 and V2 give "V1&V2&", with a
     * trailing '&'; no match gives an empty string. The test is a substring match, so a name that
     * merely contains a listed word also counts.
     */
    public String getFilterSettings(String SavedPrefsName){
        StringBuilder item = new StringBuilder();
        try {
            String[] selectionArgs = new String[]{String.valueOf(SavedPrefsName)};
            Cursor cursor = database.rawQuery("SELECT * FROM " + FILTER_TABLE + " WHERE " + Filter_PrefName + " = ?", selectionArgs);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String filtersSave = cursor.getString(cursor.getColumnIndex(Filter_Name));
                    Log.d(TAG, "FILTER value = " + filtersSave);
                    if (filtersSave.contains("SortBy") || filtersSave.contains("PostedToday")
                            || filtersSave.contains("HasImage") || filtersSave.contains("SearchTitleorPost")
                            || filtersSave.contains("Bedrooms") || filtersSave.contains("MaxPrice")
                            || filtersSave.contains("MinPrice") || filtersSave.contains("Cats")
                            || filtersSave.contains("Dogs") || filtersSave.contains("HousingType")
                            || filtersSave.contains("AgeFrom") || filtersSave.contains("AgeTo")
                            || filtersSave.contains("Telecommute") || filtersSave.contains("Contract")
                            || filtersSave.contains("Internship") || filtersSave.contains("PartTime")
                            || filtersSave.contains("FullTime") || filtersSave.contains("EmployeeChoice")
                            || filtersSave.contains("NonProfit") || filtersSave.contains("isPayed")
                            || filtersSave.contains("AutoMaxYear") || filtersSave.contains("AutoMinYear")
                            || filtersSave.contains("Contract")) {
                        item.append(cursor.getString(cursor.getColumnIndex(Filter_Value)));
                        item.append("&");
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

        } catch (IllegalStateException e){
            e.printStackTrace();
        }

        String result = item.toString();
        Log.d(TAG, "FILTER = " + result);
        return result;

    }

    /**
     * Removes all filter rows of the title in one transaction.
     */
    public void removePrefsFilter(String thePrefToRemove){
        try {
            database.beginTransaction();
            String[] selectionArgs = new String[]{thePrefToRemove};
            int deletedItems = database.delete(FILTER_TABLE, Filter_PrefName + " = ?", selectionArgs);
            database.setTransactionSuccessful();
            database.endTransaction();
            Log.d(TAG, deletedItems + " filter deleted.");
        } catch (IllegalStateException e){
            e.printStackTrace();
        }

    }

    /**
     * Saves a location and, for a city, the matching cities of the other websites in the same state.
     */
    public void SaveItemToPrefs(FragmentLocation.LOCATION_ITEM item, String prefName, String lastLocationState){
        try {
            database.beginTransaction();
            int itemCount = 0;
            Log.d(TAG, "-----  " + item.Get_item_name() + "   " + item.Get_WHICHLEVEL() + "  -----");
            // A city is saved directly and then matched against cities of other website IDs; any
            // other level is expanded by saveCitesOfHigherLevelObject.
            if (item.Get_WHICHLEVEL() == FragmentLocation.LOCATIONLEVEL.CITY){
                Log.d(TAG, lastLocationState);
                ContentValues contentValuesLocations = new ContentValues();
                String itemName = item.Get_item_name().toLowerCase(Locale.US);
                String[] cityName = itemName.split(" ");
                contentValuesLocations.put(Pref_LocationID, item.Get_SQLLocationID());
                contentValuesLocations.put(Pref_WebsiteID, item.Get_SQLWebsiteID());
                contentValuesLocations.put(Pref_Type, "Location");
                contentValuesLocations.put(Pref_Extra, "none");
                contentValuesLocations.put(Pref_SavedTitle, prefName);
                // This insert has no duplicate check, so saving the same city twice adds two rows.
                database.insert(PREF_TABLE,null, contentValuesLocations);
                itemCount +=1;
                Log.d(TAG, item.Get_item_name() + " item saved");
                String[] selectionArgs = new String[]{lastLocationState, String.valueOf(item.Get_SQLWebsiteID())};
                // Candidates are every location in lastLocationState whose website ID differs from
                // the item's, so the item's own website is never matched here.
                Cursor cursor = database.rawQuery("SELECT * FROM LOCATIONS_TABLE WHERE " + locationState + " = ? AND LocationWebsiteID != ?" , selectionArgs);
                SparseIntArray sparseArray = new SparseIntArray();
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Words are tried from last to first; the first usable word found in a
                        // candidate's city decides, and break stops there. Example: for "san jose"
                        // the word "jose" is tried first and saves a candidate named "San Jose
                        // Area", while "san" has only 3 letters and never qualifies.
                        for (int i = cityName.length - 1; i >= 0; i--) {
                            if (cursor.getString(3).toLowerCase(Locale.US).contains(cityName[i])) {
                                // The sparse array records website IDs already matched, so each
                                // other website gets at most one saved city.
                                if (sparseArray.indexOfKey(cursor.getInt(1)) < 0) {
                                    if (cityName[i].length() > 3 && !cityName[i].contentEquals("county") && !cityName[i].contentEquals("santa") && !cityName[i].contentEquals("city") && !cityName[i].contentEquals("fort") && !cityName[i].contentEquals("texas") && !cityName[i].contentEquals("florida")) { //skip short or generic words that match too many cities
                                        sparseArray.append(cursor.getInt(1), 0);
                                        contentValuesLocations.put(Pref_LocationID, cursor.getInt(0));
                                        contentValuesLocations.put(Pref_WebsiteID, cursor.getInt(1));
                                        contentValuesLocations.put(Pref_Type, "Location");
                                        contentValuesLocations.put(Pref_Extra, "none");
                                        contentValuesLocations.put(Pref_SavedTitle, prefName);
                                        database.insert(PREF_TABLE, null, contentValuesLocations);
                                        itemCount+=1;
                                        Log.d(TAG, cursor.getString(3) + " item saved");
                                        break;
                                    } else {
                                        Log.d(TAG, "Ignoring this for some reason");
                                    }
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            } else {
                // Country, state and HIGH levels are expanded to their locations; the returned
                // count is only logged.
                itemCount = saveCitesOfHigherLevelObject(item, prefName);
            }
            Log.d(TAG, itemCount + " items were saved");
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }

    }

    /**
     * Runs the deletion in one transaction; lastLocationState is used only for city items.
     */
    public void DeleteItemFromPrefs(FragmentLocation.LOCATION_ITEM item, String prefName, String lastLocationState){
        try {
            database.beginTransaction();
            Log.d(TAG, "-----  " + item.Get_item_name() + "   " + item.Get_WHICHLEVEL() + "  -----");
            int itemCount = deleteCitesofLocationObject(item, prefName, lastLocationState);
            Log.d(TAG, itemCount + " items were deleted");
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * HIGH saves every location through SaveEveryLocationToPrefs; STATE and COUNTRY select all
     * locations with that name in any website ID and insert each one the title lacks. The count is
     * of matched locations, including ones already saved.
     */
    private int saveCitesOfHigherLevelObject(FragmentLocation.LOCATION_ITEM itemLocation, String PreferenceName) {
        int locationCount = 0;
        try {
            String[] selectionArgs;

            String queryParts = null;
            if (itemLocation.Get_WHICHLEVEL() == FragmentLocation.LOCATIONLEVEL.HIGH){
                locationCount = SaveEveryLocationToPrefs(PreferenceName);
                return locationCount;
            } else if (itemLocation.Get_WHICHLEVEL() == FragmentLocation.LOCATIONLEVEL.STATE) {
                Log.d(TAG, "state object save");
                queryParts = "SELECT * FROM " + LOCATIONS_TABLE + " WHERE " + locationState + " = ?";
            } else if (itemLocation.Get_WHICHLEVEL() == FragmentLocation.LOCATIONLEVEL.COUNTRY) {
                Log.d(TAG, "country object save");
                queryParts = "SELECT * FROM " + LOCATIONS_TABLE + " WHERE " + locationCountry + " = ?";
            }
            selectionArgs = new String[]{itemLocation.Get_item_name()};
            Cursor cursor = database.rawQuery(queryParts, selectionArgs);
            if (cursor != null) {
                cursor.moveToFirst();
                locationCount = 0;
                while (!cursor.isAfterLast()) {
                    locationCount += 1;
                    // insert the location unless it is already saved under this name
                    String query = "INSERT INTO " + PREF_TABLE + "(" + Pref_LocationID + "," + Pref_WebsiteID + "," + Pref_Type + "," + Pref_Extra + "," + Pref_SavedTitle + ") SELECT ?, ?, 'Location', 'none', ? WHERE NOT EXISTS(SELECT 1 FROM " + PREF_TABLE + " WHERE " + Pref_SavedTitle + " = ? AND " + Pref_LocationID + " = ? AND " + Pref_WebsiteID + " = ?);";
                    String locationId = String.valueOf(cursor.getInt(0));
                    String websiteId = String.valueOf(cursor.getInt(1));
                    String savedTitle = String.valueOf(PreferenceName);
                    // Arguments fill the placeholders in order: the three inserted values, then
                    // title, location ID and website ID for the NOT EXISTS check, so the title is
                    // bound twice.
                    database.execSQL(query, new Object[]{locationId, websiteId, savedTitle, savedTitle, locationId, websiteId});
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return locationCount;
    }

    /**
     * Collects PREF_TABLE keys, then deletes them. Country and state items collect the PrefID of
     * every saved row whose country or state name equals the item's name; a city item collects
     * location IDs, its own plus one matched city per other website in the state. Any other level
     * matches no branch, so nothing is deleted and 0 is returned.
     */
    private int deleteCitesofLocationObject(FragmentLocation.LOCATION_ITEM itemLocation, String PreferenceName, String theLocationState) {
        String[] selectionArgs;
        Set<String> itemsToDelete = new HashSet<>();
        try {
            String[] cityName = null;
            Cursor cursor = null;
            // column holding the name compared against the item for country and state levels
            int columnIndex = 0;
            if (itemLocation.Get_WHICHLEVEL() == FragmentLocation.LOCATIONLEVEL.COUNTRY) {
                String queryParts = "SELECT LOCATIONS_TABLE.LocationID, PREF_TABLE.Pref_LocationID AS Expr1, " +
                        "LOCATIONS_TABLE.locationCountry, LOCATIONS_TABLE.locationState, PREF_TABLE.PrefID FROM LOCATIONS_TABLE INNER JOIN PREF_TABLE ON " +
                        "LOCATIONS_TABLE.LocationID = PREF_TABLE.Pref_LocationID WHERE " + Pref_SavedTitle + " = ?";
                selectionArgs = new String[]{PreferenceName};
                cursor = database.rawQuery(queryParts, selectionArgs);
                // In this join column 2 is locationCountry, column 3 locationState and column 4
                // PrefID.
                columnIndex = 2;
            } else if (itemLocation.Get_WHICHLEVEL() == FragmentLocation.LOCATIONLEVEL.STATE) {
                String queryParts = "SELECT LOCATIONS_TABLE.LocationID, PREF_TABLE.Pref_LocationID AS Expr1, " +
                        "LOCATIONS_TABLE.locationCountry, LOCATIONS_TABLE.locationState, PREF_TABLE.PrefID FROM LOCATIONS_TABLE INNER JOIN PREF_TABLE ON " +
                        "LOCATIONS_TABLE.LocationID = PREF_TABLE.Pref_LocationID WHERE " + Pref_SavedTitle + " = ?";
                selectionArgs = new String[]{PreferenceName};
                cursor = database.rawQuery(queryParts, selectionArgs);
                columnIndex = 3;
            } else if (itemLocation.Get_WHICHLEVEL() == FragmentLocation.LOCATIONLEVEL.CITY) {
                String queryParts = "SELECT LOCATIONS_TABLE.LocationID, PREF_TABLE.Pref_LocationID AS Expr1, " +
                        "LOCATIONS_TABLE.locationCountry, LOCATIONS_TABLE.locationState, LOCATIONS_TABLE.locationCity, PREF_TABLE.PrefID, LOCATIONS_TABLE.LocationWebsiteID FROM LOCATIONS_TABLE " +
                        " INNER JOIN PREF_TABLE ON LOCATIONS_TABLE.LocationID = PREF_TABLE.Pref_LocationID WHERE " + Pref_SavedTitle + " = ? AND " + locationState + " = ?";
                // City join columns: 1 Pref_LocationID, 4 locationCity, 6 LocationWebsiteID,
                // limited to the given state.
                selectionArgs = new String[]{PreferenceName, theLocationState};
                cursor = database.rawQuery(queryParts, selectionArgs);
                // The clicked city itself is always removed, even when the scan below finds
                // nothing.
                itemsToDelete.add(String.valueOf(itemLocation.Get_SQLLocationID()));
                cityName = itemLocation.Get_item_name().toLowerCase(Locale.US).split(" ");
            }

            String[] selectionArgs2;

            if (cursor != null) {
                cursor.moveToFirst();
                // Keyed by website ID across all rows, so each other website loses at most one
                // matching city, as saving added at most one.
                SparseIntArray sparseArray = new SparseIntArray();
                while (!cursor.isAfterLast()) {
                    if (itemLocation.Get_WHICHLEVEL() == FragmentLocation.LOCATIONLEVEL.CITY) {
                        // Same last-to-first word scan as SaveItemToPrefs, with rows of website ID
                        // 1 skipped.
                        for (int i = cityName.length - 1; i >= 0; i--) {
                            if (cursor.getString(4).toLowerCase(Locale.US).contains(cityName[i])) {
                                if (sparseArray.indexOfKey(cursor.getInt(6)) < 0) {
                                    if (cursor.getInt(6) != 1) { //don't delete local city object
                                        if (cityName[i].length() > 3 && !cityName[i].contentEquals("county") && !cityName[i].contentEquals("santa") && !cityName[i].contentEquals("city") && !cityName[i].contentEquals("fort")) { //skip short or generic words that match too many cities
                                            sparseArray.append(cursor.getInt(6), 0);
                                            itemsToDelete.add(String.valueOf(cursor.getInt(1)));
                                            Log.d(TAG, "found city item to delete " + cursor.getString(4));
                                            break;
                                        } else {
                                            Log.d(TAG, "Ignoring this for some reason");
                                        }
                                    }
                                }
                            }
                        }
                    } else if (cursor.getString(columnIndex).contentEquals(itemLocation.Get_item_name())) {
                        // Column 4 is PrefID, so deletion below is by row key.
                        itemsToDelete.add(String.valueOf(cursor.getInt(4)));
                    }
                    cursor.moveToNext();
                }
                Iterator<String> iterator = itemsToDelete.iterator();
                // City entries are location IDs and are deleted for this title only; the others
                // are PrefIDs, each already unique to one row of this title.
                if (itemLocation.Get_WHICHLEVEL() == FragmentLocation.LOCATIONLEVEL.CITY) {
                    while (iterator.hasNext()) {
                        selectionArgs2 = new String[]{iterator.next(), PreferenceName};
                        database.delete(PREF_TABLE, Pref_LocationID + " = ? AND " + Pref_SavedTitle + " = ?", selectionArgs2);
                    }
                } else {
                    while (iterator.hasNext()) {
                        selectionArgs2 = new String[]{iterator.next()};
                        database.delete(PREF_TABLE, PrefID + " = ?", selectionArgs2);
                    }
                }
                cursor.close();
            }
        } catch (IllegalStateException | IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        // The count is of distinct collected keys, not of rows deleted; a location ID saved twice
        // deletes two rows but counts once.
        return itemsToDelete.size();
    }

    /**
     * Replaces the title's Location rows with one row per location of every website ID; other row
     * types of the title stay. Called directly it has no transaction, so each insert commits on
     * its own.
     */
    public int SaveEveryLocationToPrefs(String SavedPrefsName) {
        int itemsSavedToPrefs = 0;
        try {
            Log.d(TAG, "saving all Locations");
            String[] whereArgs = new String[]{"Location", SavedPrefsName};
            database.delete(PREF_TABLE, Pref_Type + " = ? AND " + Pref_SavedTitle + " = ?", whereArgs);

                Cursor cursor = database.rawQuery("SELECT * FROM " + LOCATIONS_TABLE, null);
                if (cursor != null) {
                    ContentValues values = new ContentValues();
                    cursor.moveToFirst();
                    itemsSavedToPrefs = 0;
                    while (!cursor.isAfterLast()) {
                        itemsSavedToPrefs += 1;
                        values.put(Pref_LocationID, cursor.getInt(0));
                        values.put(Pref_WebsiteID, cursor.getInt(1));
                        values.put(Pref_Type, "Location");
                        values.put(Pref_Extra, "none");
                        values.put(Pref_SavedTitle, SavedPrefsName);
                        database.insert(PREF_TABLE, null, values);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }

        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return itemsSavedToPrefs;
    }

    /**
     * Returns each distinct saved location of the title once, ordered by ascending location ID
     * because the sparse array keeps its keys sorted; each one costs a getLocationItem query.
     */
    public List<ItemBasic> getLocationsInPrefs(String savedPrefName){
        List<ItemBasic> savedPrefItems = new ArrayList<>();
        try {
            String[] selectionArgs;
            SparseIntArray sparseArray = new SparseIntArray();
            String queryPrefs = "SELECT * FROM " + PREF_TABLE + " WHERE " + Pref_Type + " = ? AND " + Pref_SavedTitle + " = ?";
            selectionArgs = new String[]{"Location", savedPrefName};
            Cursor cursor = database.rawQuery(queryPrefs, selectionArgs);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    sparseArray.append(cursor.getInt(1), 0); //keeps each location ID only once
                    cursor.moveToNext();
                }
                cursor.close();
            }
            for (int i = 0; i < sparseArray.size(); i++) {
                // An ID with no LOCATIONS_TABLE row still yields an item of empty strings.
                savedPrefItems.add(getLocationItem(String.valueOf(sparseArray.keyAt(i))));
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return savedPrefItems;
    }

    /**
     * Returns the title's CURRENT_CATEGORY_URL value, the last one if several exist, or an empty
     * string.
     */
    public String getCategoryFromPrefs(String SavedPrefsName) {
        String tempItemID = "";
        try {
            String[] selectionArgs = new String[]{CURRENT_CATEGORY_URL, SavedPrefsName};
            String queryPrefs = "SELECT * FROM " + PREF_TABLE + " WHERE " + Pref_Type + " = ? AND " + Pref_SavedTitle + " = ?";
            Cursor cursor2 = database.rawQuery(queryPrefs, selectionArgs);
            if (cursor2 != null) {
                cursor2.moveToFirst();
                while (!cursor2.isAfterLast()) {
                    tempItemID = cursor2.getString(cursor2.getColumnIndex(Pref_Extra));
                    cursor2.moveToNext();
                }
                cursor2.close();
            }
            return tempItemID;
        } catch (IllegalStateException e){
            e.printStackTrace();
            Log.d(TAG, "CATEGORY = " + tempItemID);
            return tempItemID;
        }
    }

    /**
     * Returns null when nothing is found. Example: types A and B with saved values "x" and "y"
     * build "x:y:", the final ':' is dropped, and splitting gives {"x", "y"}. A value containing
     * ':' splits into extra entries, and a single empty value leaves ":" of length 1, so null is
     * returned.
     */
    public String[] GetCurrentCategoryObjectsFromPrefs(String[] categoryType, String SavedPrefsName) {
        String[] savedCategoryValues = null;
        StringBuffer savedCategoryValuesBuffer = new StringBuffer();
        try {
            Cursor cursor2 = null;
            // collect the saved values of all requested types, joined by ':'
            for (String aCategoryType : categoryType) {
                String[] selectionArgs = new String[]{aCategoryType, SavedPrefsName};
                String queryPrefs = "SELECT * FROM " + PREF_TABLE + " WHERE " + Pref_Type + " = ? AND " + Pref_SavedTitle + " = ?";
                // The previous loop's cursor is closed before it is replaced; the last one is
                // closed after the loop.
                if (cursor2 != null) {
                    cursor2.close();
                }
                cursor2 = database.rawQuery(queryPrefs, selectionArgs);
                Log.d(TAG, "got here " + selectionArgs[0] + "  " + selectionArgs[1]);
                if (cursor2 != null) {
                    cursor2.moveToFirst();
                    while (!cursor2.isAfterLast()) {
                        Log.d(TAG, "got object");
                        savedCategoryValuesBuffer.append(cursor2.getString(cursor2.getColumnIndex(Pref_Extra)));
                        savedCategoryValuesBuffer.append(":");
                        cursor2.moveToNext();
                    }
                }
            }
            if (cursor2 != null) {
                cursor2.close();
            }
            // split drops trailing empty strings, so values "x" and "" give "x::", then "x:", then
            // {"x"}, one entry fewer than the types asked for.
            if (savedCategoryValuesBuffer.length() > 1) {
                savedCategoryValuesBuffer.deleteCharAt(savedCategoryValuesBuffer.length() - 1);
                savedCategoryValuesBuffer.trimToSize();
                savedCategoryValues = savedCategoryValuesBuffer.toString().trim().split(":");
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return savedCategoryValues;
    }

    /**
     * Saves category values passed as alternating type and value entries.
     */
    public void SaveCategoryToPrefs(String[] CATEGORY_TYPE_ITEMSTRING_VALUES, String SavedPrefsName) {
        try {
            database.beginTransaction();
            String[] whereArgs;
            ContentValues values;
            try {

                for (String aCATEGORY_TYPE_ITEMSTRING_VALUE : CATEGORY_TYPE_ITEMSTRING_VALUES) {
                    Log.d(TAG, aCATEGORY_TYPE_ITEMSTRING_VALUE);
                }


                // y walks CATEGORY_TYPE while i walks the pairs, so the k-th pair updates the row
                // whose type is CATEGORY_TYPE[k] and writes the passed type into it. Example:
                // passing {CURRENT_CATEGORY, "Cars", CURRENT_CATEGORY_ID, "7"} updates or inserts
                // the CurrentCategory and CurrentCategoryID rows of the title.
                int y = 0;
                for (int i = 0; i < CATEGORY_TYPE_ITEMSTRING_VALUES.length; i++) {
                    values = new ContentValues();
                    values.put(Pref_LocationID, 995641); //fixed placeholder IDs for category entries
                    values.put(Pref_WebsiteID, 995641);
                    values.put(Pref_Type, CATEGORY_TYPE_ITEMSTRING_VALUES[i]);
                    // The loop index also advances here, so each pass consumes a type and its
                    // value. An odd-length array reads past its end and throws, caught below;
                    // pairs handled before that are still committed.
                    i += 1;
                    values.put(Pref_Extra, CATEGORY_TYPE_ITEMSTRING_VALUES[i]);
                    values.put(Pref_SavedTitle, SavedPrefsName);
                    // A sixth pair would index past CATEGORY_TYPE's five entries and end the loop
                    // the same way.
                    whereArgs = new String[]{CATEGORY_TYPE[y], SavedPrefsName};
                    y += 1;
                    int result = database.update(PREF_TABLE, values, Pref_Type + " = ? AND " + Pref_SavedTitle + " = ?", whereArgs);
                    if (result == 0) {
                        database.insert(PREF_TABLE, null, values);
                        Log.d(TAG, "category inserted");
                    } else {
                        Log.d(TAG, "category updated");
                    }
                }

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }

    }

    /**
     * SQLiteOpenHelper calls onCreate only when the database file is new and onUpgrade when
     * DATABASE_VERSION is higher than the stored version.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "DATABASE CREATION ");
            // Reads elsewhere use column positions: 0 LocationID, 1 LocationWebsiteID, 3
            // locationCity, 4 locationState, 5 locationCountry, so the declared order must stay.
            // LocationID is an INTEGER PRIMARY KEY, so inserts that omit it get the next rowid.
            String locations_table_query =
                    "CREATE TABLE IF NOT EXISTS " + LOCATIONS_TABLE + " (" +
                            LocationID + " INTEGER PRIMARY KEY, " +
                            LocationWebsiteID + " INTEGER NOT NULL, " +
                            locationType + " TEXT NOT NULL, " +
                            locationCity + " TEXT NOT NULL, " +
                            locationState + " TEXT NOT NULL, " +
                            locationCountry + " TEXT NOT NULL, " +
                            locationUrl + " TEXT NOT NULL);";
            db.execSQL(locations_table_query);
            // Position-based reads rely on column 1 being Pref_LocationID; every column is NOT
            // NULL, so each insert must fill all five data columns.
            String pref_table_query =
                    "CREATE TABLE IF NOT EXISTS " + PREF_TABLE + " (" +
                            PrefID + " INTEGER PRIMARY KEY, " +
                            Pref_LocationID + "  INTEGER NOT NULL, " +
                            Pref_WebsiteID + " INTEGER NOT NULL, " +
                            Pref_Type + " TEXT NOT NULL, " +
                            Pref_Extra + " TEXT NOT NULL, " +
                            Pref_SavedTitle + " VARCHAR(100) NOT NULL);";
            db.execSQL(pref_table_query);
            // getNextCategoriesLevel reads 0 CategoryID, 1 CategoryParentID, 2 CategoryTitle and 3
            // CategoryUrl by position.
            String categories_table_query =
                    "CREATE TABLE IF NOT EXISTS " + CATEGORIES_TABLE + " (" +
                            CategoryID + " INTEGER PRIMARY KEY, " +
                            CategoryParentID + "  INTEGER NOT NULL, " +
                            CategoryTitle + " TEXT NOT NULL, " +
                            CategoryUrl + " TEXT NOT NULL);";
            db.execSQL(categories_table_query);
            String filter_table_query =
                    "CREATE TABLE IF NOT EXISTS " + FILTER_TABLE + " (" +
                            FilterID + " INTEGER PRIMARY KEY, " +
                            Filter_Name + " TEXT NOT NULL, " +
                            Filter_Value + " TEXT NOT NULL, " +
                            Filter_CategoryParent + " TEXT NOT NULL, " +
                            Filter_PrefName + " TEXT NOT NULL);";
            db.execSQL(filter_table_query);
            // Only Main_Url is NOT NULL here; the other item fields may be stored as null.
            String main_table_query =
                    "CREATE TABLE IF NOT EXISTS " + MAIN_TABLE + " (" +
                            MainID + " INTEGER PRIMARY KEY, " +
                            Main_Pref + " VARCHAR(55), " +
                            Main_Title + " VARCHAR(255), " +
                            Main_City + " VARCHAR(100), " +
                            Main_Region + " VARCHAR(100), " +
                            Main_Location + " VARCHAR(255), " +
                            Main_Url + " VARCHAR(255) NOT NULL, " +
                            Main_ImageUrl + " VARCHAR(255), " +
                            Main_Price + " VARCHAR(25), " +
                            Main_DateTime + " VARCHAR(55));";
            db.execSQL(main_table_query);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade creates the tables that do not exist yet and keeps the stored rows.
            onCreate(db);
        }
    }
}
