/*
 * Exercises the location and category pickers and the search-settings panel reached from home. It
 * checks both the rows home shows and what reaches the database through Singleton.sqlDb. setUp
 * starts the app for each test and keeps the activity and its decor view. Every direct database
 * read is wrapped in openReadDB and close with the "test" tag. Two helpers hold the database while
 * a panel is opened and closed, so a level's load has to wait and then run after the panel is
 * gone. The last test feeds JSON straight to WebDataParser.
 */
package com.ralnovia.craigslistcheckerv2;

import static com.ralnovia.craigslistcheckerv2.AppHost.click;
import static com.ralnovia.craigslistcheckerv2.AppHost.visibleTexts;
import static com.ralnovia.craigslistcheckerv2.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import helper.WebDataParser;
import helper.WebService;

@RunWith(RobolectricTestRunner.class)
public class ChoicesTest extends AppTest {

    /**
     * Set by setUp before each test and used by every lookup and click.
     */
    private MainActivity activity;
    private View screen;

    @Before
    public void setUp() {
        activity = AppHost.start().get();
        screen = activity.getWindow().getDecorView();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void locationsAreTickedCityByCityAndShownOnHome() {
        // Ticking two cities makes home's location row read "2 cities".
        AppHost.chooseCities(screen, "Select Location", "MA", "Boston", "Worcester");
        waitFor("home's location row", () -> text(R.id.tvLocationRight).contains("2 cities"));
    }

    @Test
    public void tickingAStateKeepsAllItsCities() {
        click(screen, "Select Location");
        waitFor("the first level", () -> visibleTexts(screen).contains("Select States"));
        click(screen, "Select States");
        waitFor("the countries", () -> visibleTexts(screen).contains("United States"));
        // The country level lists the United States but not Canada.
        assertTrue("only the United States is offered", !visibleTexts(screen).contains("Canada"));
        click(screen, "United States");
        waitFor("the states", () -> visibleTexts(screen).contains("NY"));
        // Ticking a state ticks all its cities; home then counts every NY city, three here.
        click(screen, "NY");
        // Lets the tick be saved before leaving the panel.
        AppHost.idle(500);
        activity.onBackPressed();
        waitFor("home's location row", () -> text(R.id.tvLocationRight).contains("3 cities"));
    }

    @Test
    public void categoryIsChosenThroughItsLevels() {
        click(screen, "Search Settings");
        // Search settings need a category first, so they give this toast instead of opening.
        assertEquals("Select Category.", ShadowToast.getTextOfLatestToast());
        click(screen, "Select Category");
        waitFor("the first level", () -> visibleTexts(screen).contains("Housing"));
        // The rows a tap removes leave the list at once, before the next level loads.
        ((View) AppHost.find(screen, "For Sale").getParent()).performClick();
        ListView list = screen.findViewWithTag("CATEGORY_LISTVIEW");
        // Right after the tap the ListView's count already matches its adapter's, with no stale
        // rows while the next level loads.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        waitFor("the second level", () -> visibleTexts(screen).contains("Cars & Trucks"));
        click(screen, "Cars & Trucks");
        waitFor("the third level", () -> visibleTexts(screen).contains("By-Owner Only"));
        click(screen, "By-Owner Only");
        // Home shows the second-level title, while the category saved for the "MAIN" profile is
        // the third level's key, "cto".
        waitFor("home's category row", () -> text(R.id.tvCategoryRight).equals("Cars & Trucks"));
        Singleton.sqlDb.openReadDB("test");
        assertEquals("cto", Singleton.sqlDb.getCategoryFromPrefs("MAIN"));
        Singleton.sqlDb.close("test");
    }

    @Test
    public void searchSettingsShowTheCategorysRowsAndBecomeTheFilterString() {
        AppHost.chooseCategory(screen, "Select Category", "For Sale", "Bicycles");

        click(screen, "Search Settings");
        // For Bicycles the price row is shown and LinearLayout_Sub7 stays hidden.
        waitFor("the price row", () -> activity.findViewById(R.id.LinearLayout_Sub3).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.LinearLayout_Sub7).getVisibility());
        ((TextView) activity.findViewById(R.id.EditText_MinPrice)).setText("100");
        ((TextView) activity.findViewById(R.id.EditText_MaxPrice)).setText("-5");
        // Setting a negative price empties the field straight away.
        assertEquals("a negative price is cleared", "", text(R.id.EditText_MaxPrice));
        ((TextView) activity.findViewById(R.id.EditText_MaxPrice)).setText("500");
        click(screen, "Has image");
        click(screen, "Relevant");
        activity.onBackPressed();
        // The filters are saved after the panel closes, so the check polls the database until the
        // string appears.
        AppHost.idle(1000);
        waitFor("the saved filters", () -> {
            Singleton.sqlDb.openReadDB("test");
            String filters = Singleton.sqlDb.getFilterSettings("MAIN");
            Singleton.sqlDb.close("test");
            // Parameters are in the order sort, hasPic, max_price, min_price, each ending in "&",
            // including the last.
            return filters.equals("sort=rel&hasPic=1&max_price=500&min_price=100&");
        });

        // Reopening the panel restores the prices, the image checkbox and the match toggle.
        click(screen, "Search Settings");
        waitFor("the saved price", () -> text(R.id.EditText_MinPrice).equals("100"));
        assertEquals("500", text(R.id.EditText_MaxPrice));
        assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.CheckBox_HasImage)).isChecked());
        assertTrue(((android.widget.ToggleButton) activity.findViewById(R.id.ToggleButton_Match)).isChecked());
    }

    /** Opens the panel, closes it while its level waits for the database, then lets the load go on. */
    private void closeWhileLoading(String opener) {
        // Retries until openReadDB reports that it opened the database. Holding it makes the level
        // the panel starts loading wait.
        waitFor("the database", () -> Singleton.sqlDb.openReadDB("test"));
        click(screen, opener);
        // Closes the panel before its level has loaded.
        activity.onBackPressed();
        // Releasing the database lets the waiting load run after the panel is closed.
        Singleton.sqlDb.close("test");
        AppHost.idle(1000);
    }

    /**
     * Counts the "Location" titles saved for the "MAIN" profile, holding the database only while
     * it reads.
     */
    private static int savedCities() {
        waitFor("the database", () -> Singleton.sqlDb.openReadDB("test"));
        int saved = Singleton.sqlDb.getPrefSpecificSavedTitleCount("Location", "MAIN");
        Singleton.sqlDb.close("test");
        return saved;
    }

    @Test
    public void closingAPanelWhileALevelLoadsKeepsTheCitiesAndFreesTheDatabase() {
        AppHost.chooseCities(screen, "Select Location", "MA", "Boston", "Worcester");
        closeWhileLoading("Location");
        assertEquals(2, savedCities());

        click(screen, "Location");
        waitFor("the first level", () -> visibleTexts(screen).contains("Select Cities"));
        closeWhileLoading("Select Cities");
        assertEquals(2, savedCities());

        click(screen, "Select Category");
        waitFor("the first level", () -> visibleTexts(screen).contains("For Sale"));
        closeWhileLoading("For Sale");
        // Index 1 of tableCounts is the category count. Reading it again shows the interrupted
        // category load did not keep the database held.
        waitFor("the database to be free", () -> AppHost.tableCounts()[1] > 0);
    }

    @Test
    public void theListsSkipAnEntryThatLacksAFieldAndLoadTheRest() throws Exception {
        // albany has no State and category B has no linkURL. The asserts expect those two entries
        // skipped and the rest stored.
        new WebDataParser().parseRawWebObject("[{\"City\":\"new  york\",\"State\":\"NY\",\"Country\":\"US\",\"LinkURL\":\"u1\"},"
                + "{\"City\":\"albany\",\"Country\":\"US\",\"LinkURL\":\"u2\"},"
                + "{\"City\":\"buffalo\",\"State\":\"NY\",\"Country\":\"US\",\"LinkURL\":\"u3\"}]", WebService.APP_LOCATION_LIST);
        new WebDataParser().parseRawWebObject("[{\"categoryID\":\"1\",\"parentCategoryID\":\"0\",\"title\":\"A\",\"linkURL\":\"a\"},"
                + "{\"categoryID\":\"2\",\"parentCategoryID\":\"0\",\"title\":\"B\"}]", WebService.APP_CATEGORY_LIST);
        List<String> cities = new ArrayList<>();
        Singleton.sqlDb.openReadDB("test");
        for (FragmentLocation.LOCATION_ITEM city : Singleton.sqlDb.getListofCities("NY", new ArrayList<>(), "MAIN")) {
            cities.add(city.Get_item_name());
        }
        int categories = Singleton.sqlDb.getCategoryCount();
        Singleton.sqlDb.close("test");
        // Names come back capitalised, with the double space in "new  york" collapsed.
        assertEquals(List.of("New York", "Buffalo"), cities);
        assertEquals(1, categories);
    }
}
