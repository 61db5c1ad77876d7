/*
 * Sets up the main screen and then runs it from MessageCenter messages. onCreate inflates the
 * layout, hands the activity to Singleton, fills the injected views and click methods, and
 * registers for messages. It then either loads automated results for an alarm launch or adds the
 * home screen and two empty overlays. After that it loads saved data and asks the backend for app
 * data. Screen changes, action bar updates, network answers and the final finish all arrive as
 * messages. Back presses never finish the activity directly: a request goes out, and only a
 * BackPressResponseMessage makes it finish.
 */
package com.ralnovia.craigslistcheckerv2;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import helper.DialogProgress;
import helper.WebService;
import messagecenter.ActionBarMessage;
import messagecenter.ActionBarTitleMessage;
import messagecenter.BackPressRequestMessage;
import messagecenter.BackPressResponseMessage;
import messagecenter.BaseActivity;
import messagecenter.ChangePostMessage;
import messagecenter.FragmentChangeMessage;
import messagecenter.Inject;
import messagecenter.Injector;
import messagecenter.Listen;
import messagecenter.MessageCenter;
import messagecenter.NetworkMessage;
import messagecenter.OpenInBrowserMessage;
import messagecenter.SimpleMessage;

/**
 * Holds the action bar and the three fragment containers, each later one drawn over the earlier.
 * Fragments change the screens and the bar through MessageCenter.
 */
public class MainActivity extends BaseActivity {

    /**
     * Indexed by the ActionBarTitleMessage id; ids 0 and 2 are handled separately, so their empty
     * entries are never shown.
     */
    private static final String[] TITLES = {"", "Automated Searches", "", "Favorites", "Posting", "Info"};

    /**
     * Injected fields are filled by Injector.inject in onCreate from these ids and stay null until
     * then.
     */
    @Inject(id = R.id.tvTitle)
    private TextView tvTitle;
    @Inject(id = R.id.tvBack)
    private View tvBack;
    @Inject(id = R.id.llHomeButtons)
    private View llHomeButtons;
    @Inject(id = R.id.llPostButtons)
    private View llPostButtons;
    @Inject(id = R.id.tvProgress)
    private TextView tvProgress;
    @Inject(id = R.id.tvResults)
    private TextView tvResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Done before anything else, so code that reaches the activity through
        // Singleton.getMainActivity, such as DialogProgress, finds it.
        Singleton.registerMainActivity(this);
        // Must follow setContentView, because the injected ids are looked up in the inflated
        // layout.
        Injector.inject(this);
        // Registered before the web call below, so its NetworkMessage answer reaches this
        // activity.
        MessageCenter.register(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("ALARM") != null) {
            // Opened from a result notification: the automated results add themselves.
            Singleton.PAST_FRAGMENT = 0;
            Singleton.loadAutomatedResults(extras.getString("ALARM"), extras.getString("NAME"));
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_Mainfragment, new FragmentHome())
                    .add(R.id.container_Subfragment, new FragmentDummy())
                    .add(R.id.container_Subfragment2, new FragmentDummy())
                    .commit();
        }

        Singleton.setFavorites(Singleton.FavoriteItems);
        Singleton.loadTemplates();
        Singleton.checkToStartService(false);
        Singleton.checkToShowDisclaimer();
        // The answer comes back as a NetworkMessage handled below, which also closes any progress
        // dialog.
        new WebService().webEvent(new int[]{WebService.GET, WebService.APP_DATA}, null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the templates that onStop saved and cleared.
        Singleton.loadTemplates();
    }

    @Override
    protected void onStop() {
        // Saving clears the list, so onRestart loads it again.
        Singleton.saveTemplates();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no message reaches a destroyed activity.
        MessageCenter.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called; the app ends only if a listener answers with a
        // BackPressResponseMessage, as it does when home is shown.
        MessageCenter.send(new BackPressRequestMessage<Integer>(0));
    }

    /** Action bar buttons */

    @Inject(id = R.id.tvBack)
    private void onBackButtonPressed() {
        // The bar's Back button takes the same message path as the system back key.
        onBackPressed();
    }

    @Inject(id = R.id.tvAutomation)
    private void onAutomationPressed() {
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, R.anim.slidein_fromright, R.anim.slideout_to_left, new FragmentAutomation()));
    }

    @Inject(id = R.id.tvFavorites)
    private void onFavoritesPressed() {
        // Unlike the other bar buttons, this sends no fragment change here; Singleton loads the
        // favorites.
        Singleton.loadFavoriteItems(Singleton.GlobalItems);
    }

    @Inject(id = R.id.tvInfo)
    private void onInfoPressed() {
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, R.anim.fade_in, R.anim.fade_out, new FragmentInfo()));
    }

    @Inject(id = R.id.tvPrevious)
    private void onPreviousPressed() {
        // Payload 0 asks for the previous post and 1 for the next.
        MessageCenter.send(new ChangePostMessage<Integer>(0));
    }

    @Inject(id = R.id.tvNext)
    private void onNextPressed() {
        MessageCenter.send(new ChangePostMessage<Integer>(1));
    }

    @Inject(id = R.id.tvBrowser)
    private void onBrowserPressed() {
        MessageCenter.send(new OpenInBrowserMessage<Integer>(1));
    }

    /** Listener methods */

    @Listen
    public void onMessageReceived(FragmentChangeMessage<?> message) {
        // Replaces whatever fragment is in the target container; the commit runs asynchronously.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(message.enterAnim, message.exitAnim)
                .replace(message.containerId, message.fragment)
                .commit();
    }

    @Listen
    public void onMessageReceived(BackPressResponseMessage<?> message) {
        // Finishes whatever the message holds.
        finish();
    }

    @Listen
    public void onMessageReceived(NetworkMessage<?> message) {
        // The dialog closes on every network answer, whether it succeeded or failed.
        DialogProgress.dismissProgressDialog();
        if (!message.response.contentEquals(WebService.VALID)) {
            // A failure text such as "Client Error: 404" is shown as it stands.
            Toast.makeText(this, message.response, Toast.LENGTH_LONG).show();
        } else if (message.id == WebService.APP_DATA && Singleton.NEW_APP_DETAILS != null) {
            MessageCenter.send(new SimpleMessage<Integer>(1294));
        }
    }

    @Listen
    public void onMessageReceived(ActionBarTitleMessage<?> message) {
        // For example, id 2 with results 14 shows "14 Results", id 3 shows "Favorites", and an id
        // past 5 would throw ArrayIndexOutOfBoundsException.
        if (message.id == 0) {
            tvTitle.setText(R.string.app_name);
        } else if (message.id == 2) {
            tvTitle.setText(message.results + " Results");
        } else {
            tvTitle.setText(TITLES[message.id]);
        }
    }

    @Listen
    public void onMessageReceived(ActionBarMessage<?> message) {
        // 0 back, 1 home, 2 posting, 3 results, 4 new search figures, 5 the search has ended.
        if (message.id < 4) {
            // For example, id 2 shows Back and the post buttons and hides the home buttons, while
            // id 0 shows only Back.
            tvBack.setVisibility(message.id == 1 ? View.GONE : View.VISIBLE);
            llHomeButtons.setVisibility(message.id == 1 ? View.VISIBLE : View.GONE);
            llPostButtons.setVisibility(message.id == 2 ? View.VISIBLE : View.GONE);
        }
        // The figures show while a search runs: progress over the cities, and the result count.
        boolean searching = message.id == 4 || message.id == 3 && message.max > 0;
        // && binds tighter than ||, so this is id 4, or id 3 with max above 0; id 3 with max 0,
        // and id 5, hide the figures.
        tvProgress.setVisibility(searching ? View.VISIBLE : View.GONE);
        tvResults.setVisibility(searching ? View.VISIBLE : View.GONE);
        // The texts are set even when hidden; progress 3 with max 10 reads "3 of 10".
        tvProgress.setText(message.progress + " of " + message.max);
        tvResults.setText(String.valueOf(message.results));
    }
}
