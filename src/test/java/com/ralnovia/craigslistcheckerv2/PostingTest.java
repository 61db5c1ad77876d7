/*
 * Tests the posting screen. Opening a result loads its URL into the WebView, and the call, text
 * and email buttons work from what is scraped from the page's HTML into Singleton. The WebView
 * runs under the WebViewHost shadow. The test plays the page's part by calling the shadow's
 * WebViewClient and WebChromeClient hooks directly. It feeds console messages that start with a
 * Statics type key and carry HTML fetched through WebService from the same URL. Two further tests
 * call getPhoneNumberFromText and the ScrapeClass steps directly on fixed text.
 */
package com.ralnovia.craigslistcheckerv2;

import static com.ralnovia.craigslistcheckerv2.AppHost.click;
import static com.ralnovia.craigslistcheckerv2.AppHost.visibleTexts;
import static com.ralnovia.craigslistcheckerv2.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import adapter.ItemMain;
import helper.ScrapeClass;
import webview.Statics;

/**
 * The app's WebView runs under WebViewHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewHost.class)
public class PostingTest extends AppTest {


    /** What the page would print to the console: the type key, then the page's HTML. */
    private static void console(WebView webView, String type, String url) throws IOException {
        // Fetches the page from the URL with the app's own WebService, so the HTML fed back is
        // what that URL serves.
        String html = new helper.WebService().getCraigslistData(url).toString();
        shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(type + html, "", 0, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void openingAPostingReachesItsPosterByEmailCallAndText() throws IOException {
        MainActivity activity = AppHost.start().get();
        View screen = activity.getWindow().getDecorView();
        AppHost.chooseCities(screen, "Select Location", "MA", "Boston", "Worcester");
        AppHost.chooseCategory(screen, "Select Category", "For Sale", "Bicycles");
        // Searching with the chosen cities and category fills the results the posting is opened
        // from.
        AppHost.search(screen, "bike");

        click(screen, "Road bike 54cm");
        waitFor("the posting", () -> activity.findViewById(R.id.subWebView) != null);
        ItemMain item = Singleton.currentItem;
        assertEquals("Road bike 54cm", item.getTitle());
        assertTrue("the row is marked seen", item.isClicked());
        WebView webView = activity.findViewById(R.id.subWebView);
        // Opening the posting loads its own URL in the WebView.
        assertEquals(item.getUrl(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(visibleTexts(screen).containsAll(java.util.List.of("Posting", "Prev", "Next", "Browser", "Favorite", "Share", "Templates", "Email", "Call", "Text")));

        // The page finishes: the app hides the header and footer and asks for the page's HTML.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, item.getUrl());
        AppHost.idle(500);
        // After the page finishes, the app runs its script by loading a javascript: URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        // Another script's output at once after the page's HTML leaves the HTML with its scraper.
        for (int i = 0; i < 3; i++) {
            Singleton.SCRAPEDPHONENUMBER = "";
            console(webView, Statics.JS_RETURN_PAGE_HTML, item.getUrl());
            shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("other script", "", 0, ConsoleMessage.MessageLevel.LOG));
            waitFor("the number in the posting's text", () -> Singleton.SCRAPEDPHONENUMBER.equals("6175550101"));
        }
        // A number link in the page on a device with no dialer does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:6175550101");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Call starts a dial intent for the number scraped from the posting.
        activity.findViewById(R.id.ivCall).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:6175550101", call.getDataString());
        // The selected template fills the text and the email.
        Singleton.CURRENT_TEMPLATE = new adapter.ItemTemplate(0, "Ask", "Your bike", "Is it still available?", true);
        activity.findViewById(R.id.ivText).performClick();
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:6175550101", text.getDataString());
        // Text puts the selected template's body into the SMS.
        assertEquals("Is it still available?", text.getStringExtra("sms_body"));

        // Email: the app clicks reply, then the reply page comes back through the console.
        activity.findViewById(R.id.ivEmail).performClick();
        waitFor("the email step's script", () -> shadowOf(webView).getLastLoadedUrl().contains(Statics.JS_EMAIL_STEP));
        // The reply page URL is built from the digits before ".html". For example,
        // ".../bia/1001.html" gives ".../contactinfo/boston/bia/1001".
        String reply = AppHost.BASE + "/contactinfo/boston/bia/" + item.getUrl().replaceAll(".*/(\\d+)\\.html", "$1");
        console(webView, Statics.JS_EMAIL_STEP, reply);
        waitFor("the email intent", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The address comes from the reply page; the subject and text come from the selected
        // template.
        assertArrayEquals(new String[]{"rider@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Your bike", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Is it still available?", email.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.ivFavorite).performClick();
        AppHost.idle(500);
        // The favorite button stores the posting's URL.
        assertTrue(Singleton.FavoriteItems.contains(item.getUrl()));
        activity.findViewById(R.id.ivShare).performClick();
        // Share goes through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        click(screen, "Browser");
        assertEquals(item.getUrl(), shadowOf(activity).getNextStartedActivity().getDataString());

        click(screen, "Next");
        // Next moves currentItem to another result and loads its URL; Prev brings back the same
        // object.
        assertTrue("next post", Singleton.currentItem != item);
        assertEquals(Singleton.currentItem.getUrl(), shadowOf(webView).getLastLoadedUrl());
        click(screen, "Prev");
        assertEquals(item, Singleton.currentItem);

        // Fed the HTML served at this URL, the app reports the posting as removed.
        console(webView, Statics.JS_RETURN_PAGE_HTML, AppHost.BASE + "/boston/bia/1013.html");
        waitFor("the removed-posting toast", () -> "Post was not found it must have been removed...".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.ivTemplate).performClick();
        waitFor("the template panel", () -> visibleTexts(screen).contains("Add Template"));
        activity.onBackPressed();
        AppHost.idle(500);
        // The first back closes the template panel and the second leaves the posting.
        activity.onBackPressed();
        waitFor("the results", () -> activity.findViewById(R.id.subWebView) == null);
        // The title's grandparent is the whole result row.
        View row = (View) AppHost.find(screen, "Road bike 54cm").getParent().getParent();
        assertTrue("the star shows on the saved row", row.findViewById(R.id.ivExtra).isShown());
        assertTrue("and so does the seen mark", row.findViewById(R.id.vSelected).isShown());
    }

    @Test
    public void phoneNumbersAreFoundInDigitsOrWords() {
        // The posting's URL ends in 5551234567, which the fifth assertion expects to be ignored as
        // the posting's id.
        Singleton.currentItem = new ItemMain("t", "c", "r", null, "http://h/a/5551234567.html", null, null, null, false, false, false);
        // Numbers written as words are converted to digits.
        assertEquals("6175550101", Singleton.getPhoneNumberFromText("Call six one seven five five five zero one zero one."));
        // An eleven-digit run starting with 1 is kept whole.
        assertEquals("18005550199", Singleton.getPhoneNumberFromText("Toll free 1 (800) 555-0199"));
        assertEquals("an 11-digit run not starting with 1 gives its first ten", "2800555019", Singleton.getPhoneNumberFromText("ring 28005550199"));
        // A seven-digit local number is accepted.
        assertEquals("5550123", Singleton.getPhoneNumberFromText("local 555-0123"));
        assertEquals("the posting's own id is not a number to call", "", Singleton.getPhoneNumberFromText("ad 5551234567"));
        // Text with no digits, even with number words like "twenty", gives "".
        assertEquals("", Singleton.getPhoneNumberFromText("no number, twenty dollars"));
    }

    @Test
    public void eachScrapeStepKeepsWhatItFound() {
        // The host of this URL is the base the reply URL is built on.
        Singleton.currentItem = new ItemMain("t", "c", "r", null, "http://h.org/boston/bia/42.html", null, null, null, false, false, false);
        Singleton.SCRAPEDEMAIL = "old@mail.example";
        ScrapeClass.InitialScrape("<section id=\"postingbody\">call 617 555 0101"
                + "<div class=\"print-information print-qrcode-container\">999 888 7777</div></section>"
                + "<button class=\"reply-button\" data-href=\"/__SERVICE_ID__/boston/bia/42\">reply</button>");
        assertEquals("6175550101", Singleton.SCRAPEDPHONENUMBER);
        assertEquals("the first step forgets the last posting's email", "", Singleton.SCRAPEDEMAIL);
        assertEquals("http://h.org/contactinfo/boston/bia/42", Singleton.SCRAPEDREPLY);

        // The reply step takes the email from the mail link's text and leaves the posting's number
        // in place.
        ScrapeClass.ReplyScrape("<div class=\"reply-info\"><a class=\"mailapp\">poster@mail.example</a></div>");
        assertEquals("poster@mail.example", Singleton.SCRAPEDEMAIL);
        assertEquals("a reply page without a number keeps the posting's", "6175550101", Singleton.SCRAPEDPHONENUMBER);

        // The contact step keeps the number as the page writes it, parentheses and dash included.
        ScrapeClass.ContactScrape("<div class=\"reply-info\"><span id=\"reply-tel-number\">(508) 555-0104</span></div>");
        assertEquals("(508) 555-0104", Singleton.SCRAPEDPHONENUMBER);
        ScrapeClass.ContactScrape("<p>Page Not Found</p>");
        assertEquals("a removed page changes nothing", "(508) 555-0104", Singleton.SCRAPEDPHONENUMBER);
        // With no current posting, the first step clears the number and reads nothing from the
        // HTML.
        Singleton.currentItem = null;
        ScrapeClass.InitialScrape("<section id=\"postingbody\">call 617 555 0101</section>");
        assertEquals("without a posting nothing is read", "", Singleton.SCRAPEDPHONENUMBER);
    }
}
