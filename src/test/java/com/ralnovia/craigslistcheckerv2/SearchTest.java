/*
 * Drives the search feature in three ways. The first test runs it end to end through a
 * Robolectric-started MainActivity: the home screen's checks, the results list, the quick-scroll
 * bar, going back and an empty result. The second feeds WebDataParser a hand-built list page, and
 * the third checks Singleton's price and elapsed-time formatters. The first two tests read and
 * change Singleton's static lists (AdapterItems, BlockedItems, FavoriteItems), which outlive a
 * single test, so the parser test clears the two sets it checks before it relies on them.
 */
package com.ralnovia.craigslistcheckerv2;

import static com.ralnovia.craigslistcheckerv2.AppHost.click;
import static com.ralnovia.craigslistcheckerv2.AppHost.visibleTexts;
import static com.ralnovia.craigslistcheckerv2.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import adapter.ItemBasic;
import adapter.ItemMain;
import helper.WebDataParser;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {


    @Test
    public void searchFromHomeShowsEachCitysResultsAndBackKeepsTheKeywords() {
        MainActivity activity = AppHost.start().get();
        View screen = activity.getWindow().getDecorView();

        // Pressing Start with nothing chosen shows that the location is checked before the
        // category, since the first toast asks only for a location.
        click(screen, "Start");
        assertEquals("Select Location.", ShadowToast.getTextOfLatestToast());
        AppHost.chooseCities(screen, "Select Location", "MA", "Boston", "Worcester");
        click(screen, "Start");
        assertEquals("Select Category.", ShadowToast.getTextOfLatestToast());
        AppHost.chooseCategory(screen, "Select Category", "For Sale", "Bicycles");
        AppHost.search(screen, "road bike");

        // Boston's repost of the same bike is dropped; the price filter is not set, so all match.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("You have 2 results"));
        List<String> texts = visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("Boston, MA"));
        assertTrue(texts.toString(), texts.contains("Worcester, MA"));
        assertTrue(texts.toString(), texts.contains("Road bike 54cm"));
        assertTrue(texts.toString(), texts.contains("Road bike carbon"));
        // The price shows with a grouping comma, the same form priceToString(1200.0) gives in the
        // last test.
        assertTrue(texts.toString(), texts.contains("$1,200"));
        assertFalse("only road bikes match", texts.contains("Mountain bike hardtail"));
        assertTrue(texts.toString(), texts.contains("2 Results"));
        assertTrue("the index bar labels each city", visibleTexts(activity.findViewById(R.id.rlIndexBar)).containsAll(List.of("Boston", "Worcester")));

        // Dragging the quick-scroll bar at its foot picks the last city, shows it and selects its label.
        View bar = activity.findViewById(R.id.qsMain);
        // The touch lands 5 pixels inside the bar's bottom-right corner, so it stays within the
        // view's bounds while being as near its foot as possible.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 5, bar.getHeight() - 5, 0));
        // AdapterItems is the static list the search filled, so its final entry belongs to the
        // city listed last.
        String lastCity = Singleton.AdapterItems.get(Singleton.AdapterItems.size() - 1).getCity();
        assertTrue(visibleTexts(bar).contains(lastCity));
        // Index-bar labels are found by a tag equal to the city's hashCode, so the selected label
        // is looked up the same way.
        assertTrue(activity.findViewById(R.id.rlIndexBar).findViewWithTag(lastCity.hashCode()).isSelected());

        activity.onBackPressed();
        waitFor("home", () -> visibleTexts(screen).contains("Start"));
        // The keywords typed before the search are still in the field after going back home.
        assertEquals("road bike", ((TextView) activity.findViewById(R.id.etSearch)).getText().toString());

        ((TextView) activity.findViewById(R.id.etSearch)).setText("unicycle");
        click(screen, "Start");
        waitFor("the empty text", () -> visibleTexts(screen).contains("\"Unicycle\" was not found.  That\u2019s all we know."));
    }

    @Test
    public void listPagesAreCutAtTheirMarkersAndBlockedOrSavedPostingsAreMarked() {
        String row = "<li class=\"result-row\"><a href=\"http://h/%s.html\" data-ids=\"3:img%s,1:x\"></a>"
                + "<time class=\"result-date\" datetime=\"2026-12-01 10:00\">d</time>"
                + "<a href=\"http://h/%s.html\" class=\"result-title hdrlnk\">Title %s</a>"
                + "<span class=\"result-price\">$%s</span><span class=\"result-hood\"> (Hood)</span></li>\n";
        // The page holds four rows: rows 1 and 2 come before the nearby heading, row 3 comes after
        // it, and row 4 comes after the bottom legend.
        String page = "<html><li class=\"result-row\" broken"
                .replace("<li class=\"result-row\" broken", "<p>header</p>")
                + String.format(row, "1", "1", "1", "1", "10")
                + String.format(row, "2", "2", "2", "2", "20")
                + "<h4 class=\"ban nearby\">nearby</h4>" + String.format(row, "3", "3", "3", "3", "30")
                + "<div class=\"search-legend bottom\"></div>" + String.format(row, "4", "4", "4", "4", "40");
        // These sets are static and shared with other tests, so they are emptied before row 2 is
        // marked as blocked and row 1 as saved.
        Singleton.BlockedItems.clear();
        Singleton.BlockedItems.add("http://h/2.html");
        Singleton.FavoriteItems.clear();
        Singleton.FavoriteItems.add("http://h/1.html");
        ItemBasic city = new ItemBasic("u", "http://h", "boston", "MA");

        // The third argument is true, and the assertion below shows that such a call adds every
        // posting it keeps to BlockedItems.
        List<ItemMain> items = WebDataParser.parserRawListData(new StringBuffer(page), city, true);

        // Rows 3 and 4 lie past the cut markers and row 2 is blocked, which leaves only row 1.
        assertEquals("rows after the nearby and bottom markers are cut, the blocked one skipped", 1, items.size());
        ItemMain item = items.get(0);
        assertEquals("Title 1", item.getTitle());
        assertEquals("10", item.getPrice());
        // The hood text " (Hood)" comes back without its leading space.
        assertEquals("(Hood)", item.getLocation());
        assertEquals("2026-12-01 10:00", item.getDateTime());
        // Only the first data-ids entry, "3:img1", counts: its part after the colon becomes
        // img1_300x300.jpg, and the second entry "1:x" is ignored.
        assertEquals("http://images.craigslist.org/img1_300x300.jpg", item.getImageUrl());
        assertEquals("boston", item.getCity());
        assertTrue(item.isFavorite());
        assertTrue("an automated search blocks what it found", Singleton.BlockedItems.contains("http://h/1.html"));

        // The data-ids attribute is swapped for a %s that the empty second argument fills, so this
        // row has no image ids; false marks a search that is not automated.
        items = WebDataParser.parserRawListData(new StringBuffer(String.format(row.replace(" data-ids=\"3:img%s,1:x\"", "%s"), "5", "", "5", "5", "50")), city, false);
        assertNull("no picture without data-ids", items.get(0).getImageUrl());
        // With false, the posting found is not added to BlockedItems.
        assertFalse(Singleton.BlockedItems.contains("http://h/5.html"));
    }

    @Test
    public void pricesAndPostingAgesReadAsShown() {
        // The result has grouping commas, and two decimals appear only when the value has a
        // fraction (1200.5 gives 1,200.50).
        assertEquals("1,200", Singleton.priceToString(1200.0));
        assertEquals("1,200.50", Singleton.priceToString(1200.5));
        // A fixed instant is passed as "now", so the results don't depend on the clock.
        Date now = new Date(1_000_000_000_000L);
        // 90,061,000 ms is 1 day, 1 hour, 1 minute and 1 second, yet only the largest unit is
        // shown.
        assertEquals("1 day ago", Singleton.returnElapsedDate(new Date(now.getTime() - 90_061_000L), now));
        // Three hours and five seconds gives "3 hours ago", a plural form with the seconds
        // dropped.
        assertEquals("3 hours ago", Singleton.returnElapsedDate(new Date(now.getTime() - 3 * 3_600_000L - 5_000L), now));
        // Exactly 60,000 ms gives the singular "1 minute".
        assertEquals("1 minute ago", Singleton.returnElapsedDate(new Date(now.getTime() - 60_000L), now));
        assertEquals("5 seconds ago", Singleton.returnElapsedDate(new Date(now.getTime() - 5_000L), now));
        // No elapsed time at all gives an empty string rather than "0 seconds ago".
        assertEquals("", Singleton.returnElapsedDate(now, now));
    }
}
