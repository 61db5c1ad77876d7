/*
 * Shows search results as a list grouped by city with pinned city headers, plus a side index bar
 * of city labels and a quick-scroll handle. On view creation it reads shared state from Singleton,
 * wires the adapter and quick scroll, and starts two threads. One thread rebuilds the list on the
 * UI thread every half second until the pending search list empties; the other pushes progress
 * counts to the action bar every 100 ms. The adapter reads Singleton.AdapterItems directly, which
 * updateAdapter refills from Singleton.GlobalItems. onDestroyView interrupts both threads and then
 * clears the shared lists.
 */
package com.ralnovia.craigslistcheckerv2;

import adapter.InterfaceMain;
import adapter.ItemBasic;
import adapter.ItemHeader;
import adapter.ItemMain;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import helper.PinnedSectionListView;
import helper.SavedPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import messagecenter.ActionBarMessage;
import messagecenter.ActionBarTitleMessage;
import messagecenter.AdapterMessage;
import messagecenter.BackPressRequestMessage;
import messagecenter.BaseFragment;
import messagecenter.FragmentChangeMessage;
import messagecenter.Inject;
import messagecenter.Listen;
import messagecenter.LoadAdMessage;
import messagecenter.MessageCenter;

import miniscroll.QuickScroll;
import miniscroll.Scrollable;

public class FragmentResults extends BaseFragment {
    private final int HALF_SECOND = 500;
    /**
     * Estimated on-screen pixel heights of a result row and a header row, scaled by device dpi;
     * updateAdapter compares their running sum with the index bar's height to size the scroll
     * handle.
     */
    private final float MAIN_HEIGHT = 120 * Singleton.DEVICE_DPI;
    private final float HEADER_HEIGHT = 30 * Singleton.DEVICE_DPI;
    /**
     * Colors for the index-bar labels and the quick-scroll indicator and handlebar.
     */
    private static final int INACTIVE_ITEM_STROKE_COLOR = Color.parseColor("#27000000");
    private static final int ACTIVE_ITEM_BACKGROUND_COLOR = Color.parseColor("#24477B");
    private static final int ACTIVE_ITEM_STROKE_COLOR = Color.parseColor("#7324477B");
    private static final int BAR_COLOR_INACTIVE = Color.parseColor("#D2C454D2");
    private static final int BAR_COLOR_ACTIVE = Color.parseColor("#aa783381");
    private static final int BAR_COLOR_STROKE = Color.parseColor("#D2C454D2");
    private static final int BAR_ITEM_TEXT = Color.parseColor("#ffffff");
    
    @Inject(id = android.R.id.empty)
    private View emptyView;
    @Inject(id = R.id.tvEmptyText)
    private TextView tvEmptyText;
    @Inject(id = R.id.loadingSpinner)
    private ProgressBar loadingSpinner;
    @Inject(id = R.id.vShadow)
    private View vShadow;
    /**
     * Not injected; initializeFragment looks it up by id.
     */
    private RelativeLayout rlIndexBar;
    @Inject(id = R.id.ivEmptyText)
    private View ivEmptyText;
    
    private PinnedSectionListView listview;
    private MainAdapter adapter;
    private QuickScroll quickscroll;
    /**
     * PROGRESS_MAX is the number of pending search strings when the screen opens, and PROGRESS
     * counts how many have finished; the wait thread and the completion check both write these.
     */
    private int PROGRESS_MAX;
    private int PROGRESS = 0;
    private String pref;
    /**
     * Static, so only the most recently started pair of threads is tracked; onDestroyView
     * interrupts whichever pair these point to.
     */
    private static Thread BackgroundThread, BackgroundWaitThread;
    
    private final String TAG = this.getClass().getSimpleName();
    private final List<ItemBasic> quickScrollItems = new ArrayList<>();


    @Override
    public int getLayout() {
        return R.layout.fragment_results;
    }

    /**
     * Only request id 0 navigates. The "MAIN" preference always returns to FragmentHome; otherwise
     * PAST_FRAGMENT 0 goes home and 1 goes to FragmentAutomation. Any other value sends nothing,
     * though the message is still marked consumed.
     */
    @Listen(consumed = true)
    public void onMessageReceived(BackPressRequestMessage<Integer> request) {
        if (request.id == 0) {
            if (pref.contentEquals("MAIN")) {
                MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, R.anim.slidein_fromleft, R.anim.slideout_to_right, new FragmentHome()));
            } else if (Singleton.PAST_FRAGMENT == 0) {
                MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, R.anim.slidein_fromleft, R.anim.slideout_to_right, new FragmentHome()));
            } else if (Singleton.PAST_FRAGMENT == 1) {
                MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, R.anim.slidein_fromleft, R.anim.slideout_to_right, new FragmentAutomation()));
            }
        }
    }

    @Listen
    public void onMessageReceived(AdapterMessage<Integer> request) {
        // Id 0 redraws the current items, id 1 rebuilds the item list, and id 2 only logs.
        switch (request.id) {
            case 0:
                adapter.notifyDataSetChanged();
                break;
            case 1:
                updateAdapterEvent();
                break;
            case 2:
                Log.d(TAG, "This has not been setup to get more results.");
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // initializeFragment must run first because it sets pref, which initializeActionBar reads.
        initializeFragment();
        initializeActionBar();
        return view;
    }

    private void initializeActionBar() {
        // The first progress message reports zero done out of the number of search strings,
        // together with the current result count.
        PROGRESS_MAX = Singleton.SearchStringList.size();
        MessageCenter.send(new ActionBarMessage<>(3, PROGRESS_MAX, PROGRESS, Singleton.GlobalItems.size()));
        if (Singleton.FAVORITE_ADAPTER) {
            MessageCenter.send(new ActionBarTitleMessage<>(3));
            MessageCenter.send(new ActionBarMessage<>(0));
        } else if (!pref.contentEquals("MAIN")) {
            MessageCenter.send(new ActionBarMessage<>(0));
        }
        MessageCenter.send(new LoadAdMessage<>(0));
    }
    

    @Override
    public void onDestroyView() {
        hideSoftKeyboard();
        super.onDestroyView();
        // Resets favorites mode so the next results screen starts in normal mode.
        Singleton.FAVORITE_ADAPTER = false;

        if (listview != null) {
            // A zero-distance smooth scroll stops any fling still running on the list.
            listview.smoothScrollBy(0, 0);
        }
        // The background threads are interrupted before the static lists they watch are cleared,
        // so an emptied search list is not taken for a finished search.
        if (BackgroundThread != null && BackgroundThread.isAlive()) {
            BackgroundThread.interrupt();
            BackgroundThread = null;
        }
        if (BackgroundWaitThread != null && BackgroundWaitThread.isAlive()) {
            BackgroundWaitThread.interrupt();
            BackgroundWaitThread = null;
        }
        if (Singleton.AdapterItems != null) {
            Singleton.AdapterItems.clear();
        }
        if (Singleton.SearchStringList != null) {
            Singleton.SearchStringList.clear();
        }
        quickScrollItems.clear();
    }
    

    private void initializeFragment() {
        pref = Singleton.currentPrefName;
        // Singleton.setDate is called before the threads start, ahead of any rebuild.
        Singleton.setDate();
        if (getView() != null) {
            rlIndexBar = (RelativeLayout) getView().findViewById(R.id.rlIndexBar);
        }
        rlIndexBar.setTag(rlIndexBar.hashCode());
        // The list view is found by its tag rather than by an id.
        listview = (PinnedSectionListView) getView().findViewWithTag("MAINADAPTERLIST");
        adapter = new MainAdapter();
        quickscroll = (QuickScroll) getView().findViewById(R.id.qsMain);

        // In favorites mode the quick scroll is never initialized; it is hidden together with the
        // index bar and shadow.
        if (!Singleton.FAVORITE_ADAPTER) {
            quickscroll.init(3, listview, adapter, 1, rlIndexBar);
            quickscroll.setFadeDuration(150);
            quickscroll.setTextPadding(5, 0, 0, 5);
            quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * Singleton.DEVICE_DPI);
            quickscroll.setIndicatorColor(ACTIVE_ITEM_BACKGROUND_COLOR, ACTIVE_ITEM_BACKGROUND_COLOR, BAR_ITEM_TEXT);
            quickscroll.setHandlebarColor(BAR_COLOR_INACTIVE, BAR_COLOR_ACTIVE, BAR_COLOR_STROKE);
            // The same list object is cleared and refilled by updateAdapter, never replaced.
            quickscroll.setQuickScrollItems(quickScrollItems);
        } else {
            rlIndexBar.setVisibility(View.GONE);
            quickscroll.setVisibility(View.GONE);
            vShadow.setVisibility(View.GONE);
        }

        listview.setAdapter(adapter);

        // Started only after the adapter is attached, because the first tick already calls
        // updateAdapter, which uses the adapter, quickscroll and rlIndexBar.
        setupBackgroundThread();
        Singleton.setAutomatedResultsToViewed(Singleton.currentPrefName);
    }
    

    protected void setupBackgroundThread() {
        // Start time kept so the completion toast can report elapsed seconds.
        final double time = System.currentTimeMillis();

        //This thread cycles through SearchStringList checking its status to update the adapter.
        BackgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Log.d(TAG, "SearchStringList Size = " + Singleton.SearchStringList.size());
                        // Each tick rebuilds the list before testing completion, so results that
                        // arrive between ticks show up within half a second.
                        updateAdapterEvent();

                        //Check if all items are checked and the search completed.
                        boolean finished = isSearchCompleteCheck(time);
                        if (finished) {
                            break;
                        }
                        // An interrupt during this sleep throws InterruptedException, which ends
                        // the loop.
                        Thread.sleep(HALF_SECOND);
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "BackgroundThread Interrupted");
                }
            }
        });
        BackgroundThread.start();

        //This thread cycles for actionbar counter via SearchStringList && PROGRESS_MAX
        BackgroundWaitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs while some searches are unfinished or the list still has entries. For
                    // example, with 5 search strings and 2 still listed, PROGRESS becomes 3.
                    while ((PROGRESS_MAX > PROGRESS) || (!Singleton.SearchStringList.isEmpty())) {
                        PROGRESS = PROGRESS_MAX - Singleton.SearchStringList.size();

                        MessageCenter.send(new ActionBarMessage<>(4, PROGRESS_MAX, PROGRESS, Singleton.GlobalItems.size()));

                        Thread.sleep(100);
                    }
                    // After a final short pause, message 5 tells the action bar the search is
                    // done.
                    Thread.sleep(100);
                    Log.d(TAG, "BackgroundWaitThread FINISHED PROGRESS ----> " + PROGRESS + "  PROGRESS_MAX----> " + PROGRESS_MAX);
                    MessageCenter.send(new ActionBarMessage<>(5));

                } catch (InterruptedException e) {
                    Log.d(TAG, "BackgroundWaitThread Interrupted");
                }
            }
        });
        BackgroundWaitThread.start();
    }

    private boolean isSearchCompleteCheck(double time) {
        // When the list is empty, duplicates are removed only for the "MAIN" preference outside
        // favorites, and the result toast is shown only then. The progress counter is forced to
        // its maximum in every case. An interrupted thread's screen has closed, which empties
        // the list too.
        if (Singleton.SearchStringList.isEmpty() && !Thread.currentThread().isInterrupted()) {
            if (!Singleton.FAVORITE_ADAPTER && (pref.contentEquals("MAIN"))) {
                removeDuplicateResults(Singleton.GlobalItems);
                updateAdapterEvent();
                MessageCenter.send(new ActionBarTitleMessage<>(2, Singleton.GlobalItems.size()));
                int count = Singleton.GlobalItems.size();
                double t = System.currentTimeMillis();
                // Example: 12 results found 3450 ms after start give "You have 12 results" and
                // "About 3.45 seconds."
                String s = "You have " + count + " results\nAbout " + ((t - time) / 1000) + " seconds.";
                Singleton.toastMessage(s);
            }
            PROGRESS = PROGRESS_MAX;
            return true;
        } else {
            return false;
        }
    }

    private void removeDuplicateResults(List<ItemMain> foundItems) {
        /* Compare all main result items for duplicates
         * using title, price, location and city.
         */
        Log.d(TAG, "removeDuplicateResults");
        // One buffer is reused for every key and is reset at the start of each item.
        StringBuffer tempString = new StringBuffer();
        Set<String> values = new HashSet<>();
        for (int index = 0; index < foundItems.size(); index++) {
            try {
                /* Items with a null location and null price
                * are never treated as duplicates.
                */
                ItemMain item = foundItems.get(index);
                tempString.setLength(0);
                boolean ignoreFirstKey = false;
                // When both price and location are null the key is still built and compared, but a
                // match never removes the item.
                if (item.getPrice() == null && item.getLocation() == null) {
                    ignoreFirstKey = true;
                }
                if (item.getTitle() != null) tempString.append(item.getTitle());
                if (item.getPrice() != null) tempString.append(item.getPrice());
                if (item.getLocation() != null) tempString.append(item.getLocation());
                if (item.getCity() != null) tempString.append(item.getCity());

                boolean containsString = values.contains(tempString.toString());
                if (!ignoreFirstKey && containsString) {
                    Log.d(TAG, "REMOVING POSSIBLE DUPLICATE ----> " + tempString.toString());
                    // Each removed duplicate's URL is recorded in BlockedItems before it leaves
                    // the list.
                    Singleton.BlockedItems.add(item.getUrl());

                    // Move back one index so the next item, shifted into this position, is checked.
                    index--;
                    // index + 1 is the position just tested. For example, a duplicate at 4 sets
                    // index to 3 and removes position 4, and the loop's increment returns to 4,
                    // which now holds the next item.
                    foundItems.remove(index + 1);
                } else {
                    values.add(tempString.toString());
                }
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "foundItems = " + foundItems.size() + " IndexOutOfBounds = " + index);
            } catch (NullPointerException e) {
                Log.d(TAG, "NullPointerException  index = " + index);
            }
        }
    }
    
    private void updateAdapterEvent() {
        // Posted to the activity's UI thread because updateAdapter changes views; anything it
        // throws is printed and not passed to the calling thread.
        Singleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /* Creates the items list that the adapter will use. */
    private void updateAdapter() throws Exception {
        // Rebuilds everything from scratch on each call: the adapter rows, the quick-scroll
        // entries, the index-bar label sizes and offsets, the handle size and the empty-state
        // view.
        Log.d(TAG, "updateAdapter");
        Singleton.AdapterItems.clear();
        quickScrollItems.clear();
        int rlHeight = rlIndexBar.getHeight();
        int mainArrayCounter = 0;
        int headerArrayCounter = 0;
        // Number of results under the current header; each new city group restarts it at 1.
        int i = 1;
        float handleSize = 0;
        float halfItemHeight;
        float fullItemHeight;

        // Available index-bar height, derived from the bar's measured height, and used to scale
        // every section below.
        float appBarHeight = Singleton.getAppBarHeight(rlHeight);

        if (!Singleton.GlobalItems.isEmpty()) {
            if (!Singleton.FAVORITE_ADAPTER) {
                ItemHeader itemHeader = null;
                ItemBasic itemBasic = null;
                for (int index = 0; index < Singleton.GlobalItems.size(); index++) {
                    InterfaceMain lastItem;
                    if (Singleton.AdapterItems.isEmpty()) {
                        lastItem = null;
                    } else {
                        lastItem = Singleton.AdapterItems.get(Singleton.AdapterItems.size() - 1);
                    }
                    ItemMain item = Singleton.GlobalItems.get(index);

                    // A header is added for the first result and whenever the city differs from
                    // the previous row, so results must arrive grouped by city. Cities A, A, B, A
                    // give headers A, B, A.
                    if (lastItem == null || !item.getCity().contentEquals(lastItem.getCity())) {
                        // At index 0 the count is already 1, so only later groups reset it.
                        if (index > 0) {
                            i = 1;
                        }
                        headerArrayCounter++;
                        Singleton.AdapterItems.add(itemHeader = new ItemHeader(item.getCity(), item.getRegion()));
                        // In quickScrollItems, type 0 marks a header and type 1 marks a result
                        // row.
                        quickScrollItems.add(itemBasic = new ItemBasic(item.getCity(), 0));
                    } else {
                        i++;
                    }
                    mainArrayCounter++;
                    quickScrollItems.add(new ItemBasic(item.getCity(), 1));
                    Singleton.AdapterItems.add(item);
                    // The count is rewritten after every result, so each header ends up with its
                    // group's size. A, A, B gives header A a count of 2 and header B a count of 1.
                    if (itemHeader != null) {
                        itemHeader.setChildCount(i);
                    }
                    if (itemBasic != null) {
                        itemBasic.setChildCount(i);
                    }
                }
            } else {
                for (int index = 0; index < Singleton.GlobalItems.size(); index++) {
                    ItemMain item = Singleton.GlobalItems.get(index);
                    Singleton.AdapterItems.add(item);
                }
            }
        }
        // A header takes half a result's share of the bar. For example, a 600 px bar with 10
        // results and 4 headers gives 600 / (10 + 2) = 50 per result and 25 per header.
        fullItemHeight = appBarHeight / (mainArrayCounter + (headerArrayCounter * 1.0f / 2));
        halfItemHeight = fullItemHeight / 2;

        //Size the bar handle to proportional items for easy display.
        if (!Singleton.GlobalItems.isEmpty() && !quickScrollItems.isEmpty()) {
            ItemBasic itemBasic = quickScrollItems.get(0);
            //Set the divider position and size for each divider
            float where = 0.0f;
            handleSize = halfItemHeight;
            for (int index = 1; index < quickScrollItems.size(); index++) {
                ItemBasic nextItem = quickScrollItems.get(index);

                // When a new header is reached, the previous header receives its accumulated size
                // and the new one starts at half a row. With sizes 25 and 50, the sequence header,
                // row, row, header gives the first header a size of 125 and places the second at
                // offset 125.
                if (nextItem.getType() == 0) {
                    where += halfItemHeight;  // this is the offset
                    itemBasic.setSize(handleSize);
                    handleSize = halfItemHeight;
                    itemBasic = nextItem;
                } else {
                    where += fullItemHeight;  // this is the offset
                    handleSize += fullItemHeight;
                }
                nextItem.setWhere(where);
            }
            itemBasic.setSize(handleSize);
        }
        
        
        // Set HandleSize.
        float totalHeight = 0;
        handleSize = 0;
        int numItemsInvisible = 0;
        for (int index = 0; index < quickScrollItems.size(); index++) {
            if (quickScrollItems.get(index).getType() == 0) {
                totalHeight += HEADER_HEIGHT;
                handleSize += halfItemHeight;
            } else {
                totalHeight += MAIN_HEIGHT;
                handleSize += fullItemHeight;
            }
            // Finds how many pixels the content overflows the bar. With dpi 2 (60 px headers, 240
            // px rows) and a 600 px bar, a header and three rows total 60, 300, 540 and 780, so
            // the fourth step stops at 180.
            while (totalHeight - numItemsInvisible > appBarHeight) {
                numItemsInvisible++;
            }
            if (numItemsInvisible > 0) {
                float removalSize = 0;
                // An overflow smaller than one header's height is treated as a header. removalSize
                // converts the overflow pixels into bar units by dividing by the ratio of real
                // height to bar height.
                if (numItemsInvisible < HEADER_HEIGHT) {
                    //If the height is less than one header, assume its a header.
                    removalSize = numItemsInvisible / (HEADER_HEIGHT / halfItemHeight);
                } else {
                    removalSize = numItemsInvisible / (MAIN_HEIGHT / halfItemHeight);
                }
                // The shrink applies only while the handle is shorter than the bar.
                if (handleSize < appBarHeight) {
                    handleSize -= removalSize;
                }
                break;
            }
        }

        if (!Singleton.FAVORITE_ADAPTER) {
            quickscroll.setHandleBarSize(handleSize);
            // Old labels are removed first, so each rebuild adds exactly one TextView per header.
            rlIndexBar.removeAllViews();
            for (int index = 0; index < quickScrollItems.size(); index++) {
                ItemBasic nextItem = quickScrollItems.get(index);

                if (nextItem.getType() == 0) {
                    /* Resize the text to view with'in the divider.
                     * The height removes all padding.
                     */
                    float textSize = nextItem.getTextSize();
                    float sizeByItem = nextItem.getSize()-5;
                    // Shrinks the text by one unit at a time until it fits the label height minus
                    // 5, never going below 5. Text of 30 on a 20 px label ends at 15.
                    while (textSize > sizeByItem && textSize > 5) {
                        textSize--;
                    }
                    nextItem.setTextSize(textSize);

                    // Do some graphics formatting.
                    GradientDrawable bg_inactive = new GradientDrawable();
                    GradientDrawable bg_active = new GradientDrawable();
                    bg_inactive.setColor(Color.TRANSPARENT);
                    bg_inactive.setSize(-2, (int) nextItem.getSize());
                    bg_inactive.setStroke((int) (1 * Singleton.DEVICE_DPI), INACTIVE_ITEM_STROKE_COLOR);
                    bg_active.setCornerRadius(Singleton.DEVICE_DPI);
                    bg_active.setColor(ACTIVE_ITEM_BACKGROUND_COLOR);
                    bg_active.setStroke((int) (2 * Singleton.DEVICE_DPI), ACTIVE_ITEM_STROKE_COLOR);

                    setTextViewBackgroundAndAddView(nextItem, bg_inactive, bg_active);
                }
            }
        }

        adapter.notifyDataSetChanged();

        // With no rows, a finished search shows the not-found text, while a search still running
        // shows the spinner.
        if (adapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            if (Singleton.SearchStringList.isEmpty()) {
                tvEmptyText.setVisibility(View.VISIBLE);
                ivEmptyText.setVisibility(View.VISIBLE);
                loadingSpinner.setVisibility(View.GONE);
                Context context = Singleton.getAppContext();

                String nothingFoundString = Singleton.currentSearchString.replace("+", " ");
                // An empty search string becomes two spaces so that substring(0, 1) still has a
                // character to take.
                if (nothingFoundString.length() == 0) {
                    nothingFoundString = "  ";
                }

                // Plus signs become spaces and the first letter is capitalized, so "red+bike"
                // gives "\"Red bike\" was not found."
                nothingFoundString = String.format("\"%s%s\" was not found.  That\u2019s all we know.",  nothingFoundString.substring(0,1).toUpperCase(),  nothingFoundString.substring(1));

                // The note is appended whenever a "MAIN" preference is saved.
                if (SavedPrefs.getPref(context, "MAIN", null) != null) {
                    nothingFoundString += "\nYou have new posts only checked.  Therefore anything searched previously will not be shown again.";
                }
                tvEmptyText.setText(nothingFoundString);
            } else {
                loadingSpinner.setVisibility(View.VISIBLE);
                tvEmptyText.setVisibility(View.GONE);
                ivEmptyText.setVisibility(View.GONE);
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void setTextViewBackgroundAndAddView(ItemBasic indexItem, GradientDrawable bg_inactive, GradientDrawable bg_active) throws OutOfMemoryError {
        // Each label is placed absolutely by a top margin equal to its offset, with a height equal
        // to its size, and is tagged with the hash code of its city name.
        TextView headerView = new TextView(Singleton.getAppContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) indexItem.getSize());
        params.setMargins(0, (int) indexItem.getWhere(), 0, 0);
        headerView.setLayoutParams(params);

        headerView.setGravity(Gravity.CENTER);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, indexItem.getTextSize());
        headerView.setTextColor(BAR_ITEM_TEXT);
        headerView.setMaxLines(1);
        headerView.setText(indexItem.getCityName());
        headerView.setTag(indexItem.getCityName().hashCode());
        StateListDrawable states = new StateListDrawable();
        // The selected state is added first, so a label that is both selected and enabled uses the
        // active background.
        states.addState(new int[]{android.R.attr.state_selected}, bg_active);
        states.addState(new int[]{android.R.attr.state_enabled}, bg_inactive);
        // setBackground requires API 16; older devices use the deprecated call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            headerView.setBackgroundDrawable(states);
        } else {
            headerView.setBackground(states);
        }
        rlIndexBar.addView(headerView);
    }


    /**
     * The adapter with all its items.
     */
    public class MainAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter, Scrollable {
        private final LayoutInflater layoutInflater;

        public MainAdapter() {
            layoutInflater = LayoutInflater.from(Singleton.getAppContext());
        }

        @Override
        public int getViewTypeCount() {
            // Each item's view type must be an ordinal of RowType to fall within this count.
            return InterfaceMain.RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            try {
                return Singleton.AdapterItems.get(position).getViewType();
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "IndexOutOfBoundsException ERROR");
            }
            // An out-of-range position falls back to view type 0.
            return 0;
        }

        @Override
        public int getCount() {
            return Singleton.AdapterItems.size();
        }

        @Override
        public Object getItem(int position) {
            try {
                return Singleton.AdapterItems.get(position);
            } catch (IndexOutOfBoundsException e) {
                // An out-of-range position yields Integer 0, which makes the cast in getView throw
                // ClassCastException, so getView returns null.
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Each item builds its own row view.
                return ((InterfaceMain) getItem(position)).getView(position, layoutInflater, convertView, parent);
            } catch (ClassCastException e) {
                return null;
            }
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only header rows stay pinned at the top while scrolling.
            return viewType == InterfaceMain.RowType.HEADER_ITEM.ordinal();
        }

        @Override
        public int getScrollPosition(int childposition, int groupposition) {
            // Group position is ignored; the quick scroll jumps straight to the child position.
            return childposition;
        }

        @Override
        public String getIndicatorForPosition(int childposition, int groupposition) {
            // The scroll indicator shows the city of the row at that position.
            return Singleton.AdapterItems.get(childposition).getCity();
        }
        
    }
    
}
