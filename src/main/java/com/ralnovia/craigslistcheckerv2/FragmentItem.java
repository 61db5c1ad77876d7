/*
 * Shows one listing from a shared list inside an embedded web view, with a bottom bar for stepping
 * to neighbouring listings, contacting the poster, sharing, saving as favorite and choosing a
 * template. State is shared through Singleton: currentItem, GlobalItems, the scraped email and
 * phone values, JAVASCRIPT_STEP and CONTACT_TYPE. initializeFragment resets that state and hands
 * the current URL to the web view handler each time a listing is shown. A contact button either
 * acts at once on scraped data or starts a background thread that runs page scripts with
 * one-second pauses. A later ScrapeMessage with id 1, 2 or 3 re-enters the same email, call or
 * text path, which then launches the intent once the value is filled in.
 */
package com.ralnovia.craigslistcheckerv2;

import adapter.ItemMain;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import helper.SavedPrefs;

import messagecenter.ActionBarMessage;
import messagecenter.ActionBarTitleMessage;
import messagecenter.BackPressRequestMessage;
import messagecenter.BaseFragment;
import messagecenter.ChangePostMessage;
import messagecenter.FragmentChangeMessage;
import messagecenter.Inject;
import messagecenter.Listen;
import messagecenter.LoadAdMessage;
import messagecenter.MessageCenter;
import messagecenter.OpenInBrowserMessage;
import messagecenter.ScrapeMessage;
import messagecenter.WebViewMessage;

import webview.Statics;
import webview.SubWebView;

public class FragmentItem extends BaseFragment {
    private final String TAG= getClass().getSimpleName();

    /**
     * The web view that shows the listing, injected by view id; back handling, state saving and
     * every contact path go through it.
     */
    @Inject(id=R.id.subWebView)
    private SubWebView subWebView;


    /**
     * The item that was current when the view was created, so a back press can tell whether
     * changeItem has since moved to another listing.
     */
    private ItemMain OriginalItem;
    /**
     * Only request id 0 is handled. If the web view has history but the listing changed, or the
     * page never finished its first load, the fragment is swapped for FragmentDummy instead of
     * going back, so the user leaves the screen rather than stepping through pages of an earlier
     * listing. Real history navigation happens only on the original item after it has loaded.
     */
    @Listen(consumed = true)
    public void onMessageReceived(BackPressRequestMessage<Integer> request) {
        switch (request.id) {
            case 0:
                    if (subWebView.canGoBack()) {
                        if (OriginalItem != Singleton.currentItem){
                            MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment, R.anim.slidein_fromleft, R.anim.slideout_to_right, new FragmentDummy()));
                        } else if (!subWebView.hasInitiallyLoaded){
                            Log.d(TAG,"force back event triggered");
                            MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment, R.anim.slidein_fromleft, R.anim.slideout_to_right, new FragmentDummy()));
                        }else {
                            subWebView.goBack();
                        }
                    } else {
                        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment, R.anim.slidein_fromleft, R.anim.slideout_to_right, new FragmentDummy()));
                    }
                break;
        }
    }

    @Listen
    public void onChangeReceived(ChangePostMessage<Integer> request){

        // Id 0 steps to the previous listing and id 1 to the next; any other id is ignored.
        switch (request.id) {
            case 0://move left
                changeItem(0);
                break;

            case 1://move right
                changeItem(1);
                break;
        }
    }

    @Listen
    public void onChangeReceived(OpenInBrowserMessage<Integer> request){

        // Only id 1 is acted on: the current item's URL is handed to whatever app handles
        // ACTION_VIEW for it.
        switch (request.id) {
            case 1:
                String url = Singleton.currentItem.getUrl();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url)));
                break;
        }
    }

    /**
     * Finds the current item by comparing URLs and stops at the first match, so a duplicate URL
     * further down is never reached. With three items and the current one at index 2, change 0
     * selects index 1, while change 1 only logs the end of the list. If the current URL is not in
     * GlobalItems, nothing changes.
     */
    private void changeItem(int change){
        for (int x =0; x< Singleton.GlobalItems.size();x++){
            if (Singleton.GlobalItems.get(x).getUrl().contentEquals(Singleton.currentItem.getUrl())){
                //found the current item's position in GlobalItems
                if (change == 0){
                    //move back in list
                    if (x > 0){
                        Singleton.currentItem =Singleton.GlobalItems.get(x-1);
                        Log.d(TAG,"Changing item to "+Singleton.currentItem.getUrl());
                        // Reloads the web view for the new item and clears the previous item's
                        // scraped contact data.
                        initializeFragment();
                    } else {
                        Log.d(TAG,"At beginning of list");
                    }
                } else if (change==1){
                    //move forward
                    if (x < Singleton.GlobalItems.size()-1){
                        Singleton.currentItem =Singleton.GlobalItems.get(x+1);
                        Log.d(TAG,"Changing item to "+Singleton.currentItem.getUrl());
                        initializeFragment();
                    } else {
                        Log.d(TAG,"At end of list");
                    }
                }
               break;
            }
        }

    }

    @Listen
    public void onWebViewMessageReceived(WebViewMessage<Integer> request) {
        // Ids 2 and 3 hide and show the bottom bar; ids 69 and 70 only show a toast, and other ids
        // are ignored.
        switch (request.id) {
            case 2:
                SetupBottomBar(request.id);
                break;
            case 3:
                SetupBottomBar(request.id);
                break;
            case 69:
                Singleton.toastMessage("Invalid Item please contact support with CODE:2297");
                break;
            case 70:
                Singleton.toastMessage("Post was not found it must have been removed...");
                break;
        }
    }

    @Inject(id=R.id.rlBottomBar)
    private View rlBottomBar;


    /**
     * Click handler bound to the bottom bar by view id; it only logs, so taps on the bar itself do
     * nothing else.
     */
    @Inject(id = R.id.rlBottomBar)
    private void onBottomBarPressed() {
        Log.d(TAG,"BottomBarPressed");
    }

    /**
     * State 2 slides the bar down by its own height over 250 ms, and state 3 slides it from that
     * offset back to 0. The height is read at call time, so before layout it is 0 and the bar does
     * not move.
     */
    private void SetupBottomBar(int state)  {
        switch (state) {
            case 2:
                //slide bottom bar down by its height
                Singleton.translateAnimation(rlBottomBar, 0, 0, 0, rlBottomBar.getHeight(), 250, true);
                break;
            case 3:
                //slide bottom bar back into place
                Singleton.translateAnimation(rlBottomBar, 0, 0, rlBottomBar.getHeight(), 0, 250, false);
                break;
        }
    }
    @Listen
    public void onScrapeMessageReceived(ScrapeMessage<Integer> request) {

        // Ids 1, 2 and 3 match email, call and text. When the scraped value is present the intent
        // is launched. Otherwise the press handler runs again, and since JAVASCRIPT_STEP has
        // advanced, it resumes the script sequence instead of starting over.
        switch (request.id) {
            case 0:
                Singleton.toastMessage("ScrapeMessage of ZERO type");
                break;
            case 1:
                if (Singleton.SCRAPEDEMAIL.length()>0){
                    makeEmail();
                } else {
                    onEmailPressed();
                }
                break;
            case 2:
                if (Singleton.SCRAPEDPHONENUMBER.length()>0){
                    makeCall();
                } else {
                    onCallPressed();
                }
                break;
            case 3:
                if (Singleton.SCRAPEDPHONENUMBER.length()>0){
                    makeMessage();
                } else {
                    onTextPressed();
                }
                break;
        }
    }

    @Inject(id = R.id.ivEmail)
    private void onEmailPressed() {
        // CONTACT_TYPE records which contact the scraping was started for, set before any script
        // runs.
        Singleton.CONTACT_TYPE=1;
        if (Singleton.SCRAPEDEMAIL.length()>0){
            makeEmail();
        } else {
            // Scripts run on a background thread so the one-second pauses between steps do not
            // block the UI thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // From step 0 the page is clicked, then after a pause the step becomes 1 and
                    // the email script runs. From step 1 or 2, only the email script runs again.
                    if (Singleton.JAVASCRIPT_STEP == 0) {
                        subWebView.webViewEventHandler.runJavaScript(Statics.JS_CLICKER);
                        Singleton.pause(1000);
                        Singleton.JAVASCRIPT_STEP =1;
                        subWebView.webViewEventHandler.runJavaScript(Statics.JS_EMAIL_STEP);
                    } else if (Singleton.JAVASCRIPT_STEP == 1 || Singleton.JAVASCRIPT_STEP == 2) {
                        subWebView.webViewEventHandler.runJavaScript(Statics.JS_EMAIL_STEP);
                    }

                }
            });
            thread.start();
        }
    }

    /**
     * Needs an "@" in the scraped email, so text without one counts as no email. The subject and
     * body come from the selected template if there is one; otherwise the subject is "Regarding "
     * plus the listing URL.
     */
    private void makeEmail() {
        String SCRAPEDDATA[] = {Singleton.SCRAPEDEMAIL,Singleton.currentItem.getUrl()};
        if (SCRAPEDDATA[0].contains("@")){
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{SCRAPEDDATA[0]});
            i.setType("plain/text");
            if (Singleton.CURRENT_TEMPLATE != null &&  Singleton.CURRENT_TEMPLATE.isSelected()) {
                i.putExtra(Intent.EXTRA_SUBJECT, Singleton.CURRENT_TEMPLATE.getSubject() );
                i.putExtra(Intent.EXTRA_TEXT, Singleton.CURRENT_TEMPLATE.getBody());
            } else {
                i.putExtra(Intent.EXTRA_SUBJECT, "Regarding " + SCRAPEDDATA[1]);
                i.putExtra(Intent.EXTRA_TEXT, "\n\n\nFound post with http://listing-apps.example/links/ListingChecker.html");
            }
            startActivity(i);
            Singleton.toastMessage("Loading Email...");
        } else {
            Singleton.toastMessage("No Email Available.");
        }
    }

    @Inject(id = R.id.ivCall)
    private void onCallPressed() {
        // Contact type 2 is the call path; call and text share the scraped phone number.
        Singleton.CONTACT_TYPE=2;
        if (Singleton.SCRAPEDPHONENUMBER.length() > 0) {
            makeCall();
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Step 0 runs the first click, a pause, the second click, a pause and then the
                    // phone script. Step 1 skips the first click and step 2 runs only the phone
                    // script, so a repeated press never repeats clicks already done. The step is
                    // raised before each click, so a press arriving mid-sequence resumes further
                    // on.
                    if (Singleton.JAVASCRIPT_STEP == 0) {
                        Singleton.JAVASCRIPT_STEP =1;
                        subWebView.webViewEventHandler.runJavaScript(Statics.JS_CLICKER);
                        Singleton.pause(1000);
                        Singleton.JAVASCRIPT_STEP =2;
                        subWebView.webViewEventHandler.runJavaScript(Statics.JS_CLICKER_TWO);
                        Singleton.pause(1000);
                        subWebView.webViewEventHandler.runJavaScript(Statics.JS_PHONE_STEP);
                    } else if (Singleton.JAVASCRIPT_STEP == 1) {
                        Singleton.JAVASCRIPT_STEP =2;
                        subWebView.webViewEventHandler.runJavaScript(Statics.JS_CLICKER_TWO);
                        Singleton.pause(1000);
                        subWebView.webViewEventHandler.runJavaScript(Statics.JS_PHONE_STEP);
                    } else if (Singleton.JAVASCRIPT_STEP == 2) {
                        subWebView.webViewEventHandler.runJavaScript(Statics.JS_PHONE_STEP);
                    }

                }
            });
            thread.start();
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
     * first array element is only a label used in the log line.
     */
    private void makeCall() {
        String SCRAPEDDATA[] = {"calldata",Singleton.SCRAPEDPHONENUMBER};
        if (SCRAPEDDATA[1] != null && SCRAPEDDATA[1].length()>0) {
            Log.d(TAG, "calling " + SCRAPEDDATA[0]);
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + SCRAPEDDATA[1]));
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            Singleton.toastMessage("Loading Call...");
        } else {
            Singleton.toastMessage("No Phone Number Available.");
        }
    }

    @Inject(id = R.id.ivText)
    private void onTextPressed() {
        // Contact type 3 is the text path. It uses the same script sequence as calling, so a
        // number already scraped for a call is reused here without running any scripts.
        Singleton.CONTACT_TYPE=3;
        if (Singleton.SCRAPEDPHONENUMBER.length() > 0) {
            makeMessage();
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                if (Singleton.JAVASCRIPT_STEP == 0) {
                    Singleton.JAVASCRIPT_STEP =1;
                    subWebView.webViewEventHandler.runJavaScript(Statics.JS_CLICKER);
                    Singleton.pause(1000);
                    Singleton.JAVASCRIPT_STEP =2;
                    subWebView.webViewEventHandler.runJavaScript(Statics.JS_CLICKER_TWO);
                    Singleton.pause(1000);
                    subWebView.webViewEventHandler.runJavaScript(Statics.JS_PHONE_STEP);
                } else if (Singleton.JAVASCRIPT_STEP == 1) {
                    Singleton.JAVASCRIPT_STEP=2;
                    subWebView.webViewEventHandler.runJavaScript(Statics.JS_CLICKER_TWO);
                    Singleton.pause(1000);
                    subWebView.webViewEventHandler.runJavaScript(Statics.JS_PHONE_STEP);
                } else if (Singleton.JAVASCRIPT_STEP == 2) {
                    subWebView.webViewEventHandler.runJavaScript(Statics.JS_PHONE_STEP);
                }

                }
            });
            thread.start();
        }
    }

    /**
     * Opens the messaging app with an sms: URI and an sms_body extra, which is the template body
     * when a template is selected and a default line otherwise.
     */
    private void makeMessage() {
        String SCRAPEDDATA[] = {"textdata",Singleton.SCRAPEDPHONENUMBER};
        if (SCRAPEDDATA[1] != null && SCRAPEDDATA[1].length()>0) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setData(Uri.parse("sms:" + SCRAPEDDATA[1]));
            if (Singleton.CURRENT_TEMPLATE != null &&  Singleton.CURRENT_TEMPLATE.isSelected()) {
                i.putExtra("sms_body", Singleton.CURRENT_TEMPLATE.getBody());
            } else {
                i.putExtra("sms_body", "\n\nFound post with http://listing-apps.example/links/ListingChecker.html");
            }
            startActivity(i);
            Singleton.toastMessage("Loading Text...");
        } else {
            Singleton.toastMessage("No Text Number Available.");
        }
    }

    @Inject(id = R.id.ivFavorite)
    private void onFavoritePressed() {
        Log.d(TAG,"onFavoritePressed");
        // Adds whichever item is current, which follows any changeItem steps and is not
        // necessarily OriginalItem.
        Singleton.addItemToFavorites( Singleton.currentItem);
    }

    @Inject(id = R.id.ivShare)
    private void onSharePressed() {
        Log.d(TAG,"onSharePressed");
        // The share text holds the current listing URL and is sent through a chooser, so the user
        // picks the target app.
        String shareBody = "Check out this posting "+Singleton.currentItem.getUrl()+"\n\n\nhttp://listing-apps.example/links/ListingChecker.html";
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Craigslist Checker");
        startActivity(Intent.createChooser(sharingIntent, "Share with"));
    }

    @Inject(id = R.id.ivTemplate)
    private void onTemplatePressed() {
        Log.d(TAG,"onTemplatePressed");
        // Opens the template picker in the second sub-container, so this fragment stays in place
        // underneath it.
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment2, R.anim.anim_in, R.anim.anim_out, new FragmentTemplate()));
    }

    /**
     * Bottom bar icons, injected by the same ids as their click handlers and tinted in
     * initializeFragment.
     */
    @Inject(id = R.id.ivCall)
    private ImageView ivCall;

    @Inject(id = R.id.ivEmail)
    private ImageView ivEmail;

    @Inject(id = R.id.ivFavorite)
    private ImageView ivFavorite;

    @Inject(id = R.id.ivShare)
    private ImageView ivShare;

    @Inject(id = R.id.ivText)
    private ImageView ivText;

    @Inject(id = R.id.ivTemplate)
    private ImageView ivTemplate;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Web view history and page state go into the same bundle as the fragment's own state.
        subWebView.saveState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Puts back the web view state saved in onSaveInstanceState once the activity exists.
        subWebView.restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = super.onCreateView( inflater, container, savedInstanceState );

        // Recorded before initializeFragment so later back presses can compare it with
        // Singleton.currentItem.
        OriginalItem= Singleton.currentItem;

        initializeFragment();

        // After loading the first listing, sends messages to switch the action bar and title to
        // the item view and to request an ad.
        MessageCenter.send(new ActionBarMessage<>(2));

        MessageCenter.send(new ActionBarTitleMessage<>(4));
        MessageCenter.send(new LoadAdMessage<>(0));

        return view;
    }


    @Override
    public void onDestroyView() {
        hideSoftKeyboard();
        // Restores the action bar for the screen being returned to: favorites mode uses title 3,
        // and otherwise title 2 carries the item count. Only the action bar value differs between
        // the "MAIN" preference and any other.
        if (Singleton.FAVORITE_ADAPTER){
            MessageCenter.send(new ActionBarMessage<>(0));
            MessageCenter.send(new ActionBarTitleMessage<>(3));
        } else {
            if (!Singleton.currentPrefName.contentEquals("MAIN")){
                MessageCenter.send(new ActionBarMessage<>(0));
                MessageCenter.send(new ActionBarTitleMessage<>(2,Singleton.GlobalItems.size()));
            } else {
                MessageCenter.send(new ActionBarMessage<>(3));
                MessageCenter.send(new ActionBarTitleMessage<>(2,Singleton.GlobalItems.size()));
            }

        }

        super.onDestroyView();
    }

    private void initializeFragment(){

        // The web view is initialized once; later calls from changeItem reuse it.
        if (!subWebView.hasBeenCreated) {
            subWebView.initialize();
        }
        // Resets the script step, contact type and scraped values so the new listing starts a
        // fresh scrape and no contact data from the previous listing is reused.
        Singleton.JAVASCRIPT_STEP =0;
        Singleton.CONTACT_TYPE =0;
        Singleton.SCRAPEDEMAIL ="";
        Singleton.SCRAPEDPHONENUMBER ="";
        // The URL is passed to runJavaScript only when the handler, current item and URL all
        // exist; the icon tints are applied in the same case.
        if (subWebView != null && subWebView.webViewEventHandler != null && Singleton.currentItem != null && Singleton.currentItem.getUrl() != null) {
            subWebView.webViewEventHandler.runJavaScript(Singleton.currentItem.getUrl());
            ivFavorite.setColorFilter(Color.parseColor("#FFF6FA02"));
            ivTemplate.setColorFilter(Color.parseColor("#FFD47100"));
            ivCall.setColorFilter(Color.parseColor("#FFD47100"));
            ivEmail.setColorFilter(Color.parseColor("#FFF5FAE5"));
            ivText.setColorFilter(Color.parseColor("#FF01E997"));
            ivShare.setColorFilter(Color.parseColor("#FF0DADF7"));
        }
        // The view count is stored as a string, read with a default of "0", incremented and
        // written back, so a stored "4" becomes "5". It grows on every call, including each
        // changeItem step.
        int SET_COUNT=Integer.parseInt(SavedPrefs.getPref(Singleton.getAppContext(),SavedPrefs.USER_ITEM_VIEW_COUNT,"0"));
        SET_COUNT++;
        SavedPrefs.setPref(Singleton.getAppContext(), SavedPrefs.USER_ITEM_VIEW_COUNT, String.valueOf(SET_COUNT));
    }

    @Override
    public int getLayout()
    {
        // Supplies the layout for the base fragment to inflate.
        return R.layout.fragment_item;
    }

}
