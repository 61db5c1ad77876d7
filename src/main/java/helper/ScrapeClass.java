/*
 * Parses posting HTML with Jsoup to pull a phone number, an email and a reply link into static
 * fields on Singleton. InitialScrape handles the posting page: it clears the results, searches the
 * body for a number and builds the reply URL from the current item's URL. ReplyScrape and
 * ContactScrape read the reply-info block of a later page and send a ScrapeMessage, one when an
 * email is found, the other when a phone number is. Each entry point first stores the HTML and
 * stops early when IsInvalidated rejects the item or page.
 */
package helper;

import static com.ralnovia.craigslistcheckerv2.Singleton.SCRAPEDEMAIL;
import static com.ralnovia.craigslistcheckerv2.Singleton.SCRAPEDHTML;
import static com.ralnovia.craigslistcheckerv2.Singleton.SCRAPEDPHONENUMBER;
import static com.ralnovia.craigslistcheckerv2.Singleton.SCRAPEDREPLY;
import static com.ralnovia.craigslistcheckerv2.Singleton.currentItem;
import static com.ralnovia.craigslistcheckerv2.Singleton.getPhoneNumberFromText;

import android.util.Log;

import com.ralnovia.craigslistcheckerv2.Singleton;

import messagecenter.MessageCenter;
import messagecenter.ScrapeMessage;
import messagecenter.WebViewMessage;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ScrapeClass {

    public static void InitialScrape(String html){
        Log.d(ScrapeClass.class.getSimpleName(),"<-------- InitialScrape -------->");

        // Only this method clears the results, so values found by the other two scrapes last until
        // the next InitialScrape.
        SCRAPEDPHONENUMBER = "";
        SCRAPEDEMAIL = "";
        SCRAPEDREPLY = "";

        SCRAPEDHTML = html;
        // Must follow the assignment above because IsInvalidated reads SCRAPEDHTML; a rejected
        // page leaves all three results empty.
        if(IsInvalidated()) return;

        Document doc = Jsoup.parse(SCRAPEDHTML);
        Element element;

        if ((element = doc.selectFirst("section#postingbody")) != null) {
            // Elements of this class are removed before the body is searched, so their content
            // cannot yield a number.
            if (!element.getElementsByClass("print-information print-qrcode-container").isEmpty()) {
                element.getElementsByClass("print-information print-qrcode-container").remove();
                Log.d(ScrapeClass.class.getSimpleName(), "~~ REMOVING INVALID ELEMENTS ~~");
            }
            // Searches the body's inner HTML, tags included; an empty result leaves the field
            // empty.
            String temp = getPhoneNumberFromText(element.html());
            if(temp.length() > 0){
                SCRAPEDPHONENUMBER = temp;
                Log.d(ScrapeClass.class.getSimpleName(), "SCRAPEDPHONENUMBER ----> " + SCRAPEDPHONENUMBER);
            }
        }

        if (doc.selectFirst("button.reply-button") != null) {
            String href = doc.selectFirst("button.reply-button").attr("data-href");
            // The placeholder in data-href is replaced with contactinfo to form the contact path.
            href = href.replace("" +
                            "__SERVICE_ID__"
                    , "contactinfo");
            // Keeps the item URL up to its first ".org/", restores ".org" and appends the path, so
            // the reply link uses the posting's host.
            SCRAPEDREPLY = currentItem.getUrl().split(".org/")[0] + ".org" + href;
            Log.d(ScrapeClass.class.getSimpleName(), "SCRAPEDREPLY ----> " + SCRAPEDREPLY);
        }

    }

    /**
     * A value is stored only when its element exists and has text, so earlier results survive
     * otherwise.
     */
    public static void ReplyScrape(String html){
        Log.d(ScrapeClass.class.getSimpleName(),"<-------- ReplyScrape -------->");

        SCRAPEDHTML = html;
        if(IsInvalidated()) return;

        Document doc = Jsoup.parse(SCRAPEDHTML);
        Element element;

        if (doc.selectFirst("div.reply-info") != null) {
            if ((element = doc.selectFirst("a.mailapp")) != null) {
                String temp = element.text();
                if(temp.length() > 0){
                    SCRAPEDEMAIL = temp;
                    Log.d(ScrapeClass.class.getSimpleName(),"SCRAPEDEMAIL ----> " + SCRAPEDEMAIL);
                }
            }
            if ((element = doc.selectFirst("span#reply-tel-number")) != null) {
                String temp = element.text();
                if(temp.length() > 0){
                    SCRAPEDPHONENUMBER = temp;
                    Log.d(ScrapeClass.class.getSimpleName(),"SCRAPEDPHONENUMBER ----> " + SCRAPEDPHONENUMBER);
                }
            }
        }

        // Sends only when the email has more than one character; a phone number alone sends
        // nothing here.
        if(SCRAPEDEMAIL.length() > 1) MessageCenter.send(new ScrapeMessage<>(Singleton.CONTACT_TYPE));
    }

    public static void ContactScrape(String html){
        Log.d(ScrapeClass.class.getSimpleName(),"<-------- ContactScrape -------->");

        SCRAPEDHTML = html;
        if(IsInvalidated()) return;

        Document doc = Jsoup.parse(SCRAPEDHTML);
        Element element;

        if (doc.selectFirst("div.reply-info") != null) {
            if ((element = doc.selectFirst("a.mailapp")) != null) {
                String temp = element.text();
                if(temp.length() > 0){
                    SCRAPEDEMAIL = temp;
                    Log.d(ScrapeClass.class.getSimpleName(),"SCRAPEDEMAIL ----> " + SCRAPEDEMAIL);
                }
            }
            if ((element = doc.selectFirst("span#reply-tel-number")) != null) {
                String temp = element.text();
                if(temp.length() > 0){
                    SCRAPEDPHONENUMBER = temp;
                    Log.d(ScrapeClass.class.getSimpleName(),"SCRAPEDPHONENUMBER ----> " + SCRAPEDPHONENUMBER);
                }
            }
        }

        // Same parsing as ReplyScrape, but here a phone number longer than one character triggers
        // the message.
        if(SCRAPEDPHONENUMBER.length() > 1) MessageCenter.send(new ScrapeMessage<>(Singleton.CONTACT_TYPE));
    }

    /**
     * Returns true after sending WebViewMessage 69 for a missing item or URL, or 70 for a page
     * holding either removal phrase.
     */
    private static boolean IsInvalidated(){
        if(currentItem == null || currentItem.getUrl() == null){
            Log.d(ScrapeClass.class.getSimpleName(),"~~~~~ ITEM IS INVALID ~~~~~");
            MessageCenter.send(new WebViewMessage<>(69));
            return true;
        }

        // Plain substring checks on the raw HTML, so either phrase anywhere in the page stops the
        // scrape.
        if(SCRAPEDHTML.contains("This posting has been deleted") || SCRAPEDHTML.contains("Page Not Found")){
            Log.d(ScrapeClass.class.getSimpleName(),"~~~~~ POST HAS BEEN REMOVED ~~~~~");
            MessageCenter.send(new WebViewMessage<>(70));
            return true;
        }

        return false;
    }

}
