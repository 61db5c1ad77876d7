/*
 * Lets the user drill down through up to three category levels and save the chosen one as the
 * current category for the preference set named in Singleton.currentPrefName. Rows live in
 * categories_items, which backs CATEGORIES_ADAPTER. Each level is built on a worker thread into
 * tempitems and then copied into categories_items on the UI thread. A row click goes through
 * SetTheItem, which does one of three things: it locks the row into slot 0 or 1, it unlocks locked
 * slots, or it saves the choice and closes. Locking or unlocking then runs RemoveItems, which
 * drops the unlocked rows and starts the next load. WHICHTYPE, ParentCategoryID and the two
 * category names carry state between these steps.
 */
package com.ralnovia.craigslistcheckerv2;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import helper.SqlDatabase;

import java.util.ArrayList;

import messagecenter.BackPressRequestMessage;
import messagecenter.BaseFragment;
import messagecenter.FragmentChangeMessage;
import messagecenter.Inject;
import messagecenter.Listen;
import messagecenter.MessageCenter;
import messagecenter.SimpleMessage;

 public class FragmentCategory extends BaseFragment {

    private static final String TAG = "CategoryFragment";
    private @Inject(id = R.id.ivClose)
    ImageView ivClose;

     private   CATEGORIES_ADAPTER categories_adapter;
    /**
     * Stays false until the first row click and picks the fade-in length: 1000 ms before any click
     * and 200 ms after.
     */
    private boolean initload = false;
    /**
     * Name of the preference set that CheckItem saves the choice into; read once in Init_View.
     */
    private String pref;
    /**
     * -1 while no first-level row is locked; otherwise the SQL category id of the first pick, used
     * to load the second level and saved as the parent id.
     */
    private int ParentCategoryID = -1;
    /**
     * Backing list of the adapter. The shown code adds and removes rows only on the UI thread,
     * while the loaders read it from their worker thread.
     */
    private ArrayList<CATEGORY_ITEM> categories_items = new ArrayList<>();
    /**
     * Staging list filled by the worker thread before it is copied into categories_items;
     * onDestroyView sets it to null, which the loaders check.
     */
    private ArrayList<CATEGORY_ITEM> tempitems = new ArrayList<>();
    private ListView CategoriesListView;
    /**
     * Names of the locked first and second picks; null means that slot is not locked, and
     * SetLockedLevel uses this to decide which slot to lock next.
     */
    private String FirstCategoryName = null, SecondCategoryName = null;

    @Override
    public void onDestroyView() {
        // Nulling the adapter and both lists lets pending worker and UI runnables see that the
        // view is gone and skip their work.
        if (categories_adapter != null) {
            categories_adapter.clear();
            categories_adapter = null;
        }

        if (categories_items != null) {
            categories_items.clear();
            categories_items = null;
        }
        if (tempitems != null) {
            tempitems.clear();
            tempitems = null;
        }
        hideSoftKeyboard();
        MessageCenter.send(new SimpleMessage<>(112));
        super.onDestroyView();
    }

    @Listen(consumed = true)
    public void onMessageReceived(BackPressRequestMessage<Integer> requestmessage) {
        // Only back-press requests with id 0 close this fragment; other ids do nothing here.
        if (requestmessage.id == 0) {
            onClosedPressed();

        }

    }

    /**
     * LOCKEDFIRST and LOCKEDSECOND mark the chosen rows pinned at index 0 and 1. FIRST, SECOND and
     * THIRD mark the selectable rows of each level.
     */
    public enum CATEGORYLEVEL {
        LOCKEDFIRST, LOCKEDSECOND, FIRST, SECOND, THIRD
    }


    /**
     * The level the next setNextLevel call loads; only FIRST, SECOND and THIRD are ever assigned
     * to it.
     */
    private CATEGORYLEVEL WHICHTYPE=CATEGORYLEVEL.FIRST;
    @Inject(id = R.id.ivClose)
    private void onClosedPressed() {
        // Closes this fragment by swapping the sub-fragment container to FragmentDummy, sliding it
        // out to the bottom.
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment, R.anim.slidein_frombottom, R.anim.slideout_to_bottom, new FragmentDummy()));
    }



    @Override
    public int getLayout() {
        return R.layout.fragment_category;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        Init_View();

        // Setting a click listener makes the root clickable, so taps on empty space are consumed
        // here and only logged.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "root clicked");
            }
        });
        return view;
    }


    private void Init_View() {

        pref = Singleton.currentPrefName;

        // The worker posts its copy step with runOnUiThread, which cannot run until this UI-thread
        // method returns, so the adapter and list view set below exist by then.
        setNextLevel();

        categories_adapter = new CATEGORIES_ADAPTER();
        CategoriesListView = (ListView) getView().findViewWithTag("CATEGORY_LISTVIEW");
        CategoriesListView.setAdapter(categories_adapter);


       ivClose.setColorFilter(Color.WHITE);


    }

    private void setNextLevel() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Next Level to set = " + WHICHTYPE);



                // tempitems becomes null in onDestroyView, so a load that starts after the view is
                // gone stops here, and one that is under way stops at the catch.
                if (tempitems == null) return;
                try {
                    tempitems.clear();

                    // Any other WHICHTYPE leaves tempitems empty, so the copy step below would
                    // clear the list.
                    if (WHICHTYPE==CATEGORYLEVEL.FIRST)setFirstLevel();
                    else if (WHICHTYPE==CATEGORYLEVEL.SECOND)setSecondLevel();
                    else if (WHICHTYPE==CATEGORYLEVEL.THIRD)setThirdLevel();
                }catch (NullPointerException exception){
                    Log.d(TAG, "Null pointer throw");
                }

                // Scrolls back to the top (smoothly over 50 ms on Honeycomb and later) and swaps
                // the new rows into the backing list.
                Singleton.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)CategoriesListView.smoothScrollToPositionFromTop(0, 0, 50);
                        else CategoriesListView.setSelectionAfterHeaderView();
                        // Skips the swap when onDestroyView has already nulled the adapter or the
                        // staging list.
                        if (categories_adapter != null && tempitems != null) {
                            categories_items.clear();
                            categories_items.addAll(tempitems);
                            categories_adapter.notifyDataSetChanged();
                        }
                    }
                });

            }
        }).start();
    }

    private void setFirstLevel() {
        // Polls every 50 ms until the database opens for reading; this blocks only the worker
        // thread.
        while (!Singleton.sqlDb.openReadDB(TAG)) {
            Singleton.pause(50);
        }
        try {
            // The first level is requested with parent id 0, and the current rows are passed
            // along.
            tempitems.addAll(Singleton.sqlDb.getNextCategoriesLevel(categories_items,0));
        }catch (NullPointerException exception){
            Log.d(TAG, "Null pointer throw");
        }

        Singleton.sqlDb.close(TAG);

    }

    private void setSecondLevel() {
        while (!Singleton.sqlDb.openReadDB(TAG)) {
            Singleton.pause(50);
        }
        try {
            // The second level is requested under the id of the locked first pick.
            tempitems.addAll(Singleton.sqlDb.getNextCategoriesLevel(categories_items, ParentCategoryID));
        }catch (NullPointerException exception){
            Log.d(TAG, "Null pointer throw");
        }
        Singleton.sqlDb.close(TAG);

    }

    private void setThirdLevel() {
        // The last row is the locked second pick, whose comma-separated URL gives one option row
        // per piece. For example, "a,b,c" yields All, By-Dealer Only and By-Owner Only; a fourth
        // piece would get an empty name.
        CATEGORY_ITEM locked = categories_items.get(categories_items.size()-1);

        Log.d(TAG, "url:" + locked.getItemUrl());
        String split[] = locked.getItemUrl().split(",");
        // The current locked rows are copied first because the copy step replaces categories_items
        // with tempitems, which keeps them at the top.
        tempitems.addAll(categories_items);

        CATEGORY_ITEM item;
        for (int i = 0; i < split.length; i++) {
            String item_name  = "";

            if (i==0)item_name="All";
            else if (i==1)item_name="By-Dealer Only";
            else if (i==2)item_name="By-Owner Only";


            // Each option row carries the locked row's ids and one URL piece, and starts
            // unanimated so it fades in.
            item = new CATEGORY_ITEM(CATEGORYLEVEL.THIRD, item_name, false, locked.Get_SQLCategoryID(), locked.Get_SQLParentID(), split[i]);
            tempitems.add(item);
        }

    }

    private void  SetTheItem(CATEGORY_ITEM categoryItem)  {

        // Locked rows unlock their levels, and first-level rows become the locked first slot.
        // Second-level rows are either saved directly or locked, and third-level rows are saved.
        if (categoryItem.Get_WHICHLEVEL() == CATEGORYLEVEL.LOCKEDFIRST || categoryItem.Get_WHICHLEVEL() == CATEGORYLEVEL.LOCKEDSECOND) {
            UnlockLevels(categoryItem);
            RemoveItems();
        } else if (categoryItem.Get_WHICHLEVEL() == CATEGORYLEVEL.FIRST) {
            SetLockedLevel(categoryItem);
            RemoveItems();
        } else if (categoryItem.Get_WHICHLEVEL() == CATEGORYLEVEL.SECOND) {
            WHICHTYPE=CATEGORYLEVEL.SECOND;
            // A URL without commas splits to length 1, so there is no third level and the choice
            // is saved straight away.
            if (categoryItem.getItemUrl().split(",").length==1){
                CheckItem(categoryItem);
            }
            else {
                SetLockedLevel(categoryItem);
                RemoveItems();
            }
        } else if (categoryItem.Get_WHICHLEVEL() == CATEGORYLEVEL.THIRD) {
            CheckItem(categoryItem);
        }
    }


    private void RemoveItems() {
        Log.d(TAG, "categoriesitems size = " + categories_items.size());

        Singleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops every unlocked row. After each removal i is set to -1, so the scan
                // restarts at 0. For example, [LOCKEDFIRST, A, B] becomes [LOCKEDFIRST, B] and
                // then [LOCKEDFIRST].
                for (int i = 0; i < categories_items.size(); i++) {

                    CATEGORY_ITEM item = categories_items.get(i);
                    if (item.Get_WHICHLEVEL() == CATEGORYLEVEL.LOCKEDFIRST || item.Get_WHICHLEVEL() == CATEGORYLEVEL.LOCKEDSECOND) {
                        continue;
                    }
                    Log.d(TAG, "remove item");
                    categories_items.remove(i);
                    i = -1;
                }
                Log.d(TAG, "categoriesitems size = " + categories_items.size());
                categories_adapter.notifyDataSetChanged();
                // Starts the next load only after the list is trimmed, so the worker sees just the
                // locked rows.
                setNextLevel();
            }
        });

    }

    private void CheckItem(final CATEGORY_ITEM categoryItem) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Polls every 50 ms until the database opens for writing.
                while (!Singleton.sqlDb.openWriteDB(TAG)) {
                    Singleton.pause(50);
                }

                String item_name = categoryItem.Get_item_name();
                // Alternating key/value pairs. The category name is the second pick's name when a
                // third-level option is chosen and the clicked row's name otherwise; the parent is
                // always the first pick and ParentCategoryID.
                String key_strings[] = {SqlDatabase.CURRENT_CATEGORY, (WHICHTYPE == CATEGORYLEVEL.THIRD) ? SecondCategoryName : item_name, SqlDatabase.CURRENT_CATEGORY_ID, String.valueOf(categoryItem.Get_SQLCategoryID()), SqlDatabase.CURRENT_CATEGORY_PARENT, FirstCategoryName, SqlDatabase.CURRENT_CATEGORY_PARENT_ID, String.valueOf(ParentCategoryID), SqlDatabase.CURRENT_CATEGORY_URL, categoryItem.getItemUrl()};
                try {
                    Singleton.sqlDb.SaveCategoryToPrefs(key_strings, pref);
                    Singleton.sqlDb.removePrefsFilter(pref);
                }catch (Exception exception){
                    Log.d(TAG,"USER TRIED TO DO A DOUBLE TAP");
                }

                Singleton.sqlDb.close(TAG);

                // The fragment closes whether or not the save succeeded.
                onClosedPressed();
            }
        }).start();
    }


    private void SetLockedLevel(CATEGORY_ITEM categoryItem) {
        try {
            Log.d(TAG, "setting new locked item " + categoryItem.Get_item_name());

            Log.d(TAG, "--LOCKED LEVELS--" + "\nFirst: " + ParentCategoryID);
            CATEGORY_ITEM item = null;
            // Example: with rows [Cars, Jobs], clicking Jobs turns row 0 into LOCKEDFIRST holding
            // Jobs's data. RemoveItems then drops the original Jobs row, leaving [Jobs].
            if (FirstCategoryName==null){
                item =  categories_items.get(0);

                item.Set_WHICHLEVEL(CATEGORYLEVEL.LOCKEDFIRST);
                WHICHTYPE=CATEGORYLEVEL.SECOND;
                ParentCategoryID = categoryItem.Get_SQLCategoryID();

                FirstCategoryName = categoryItem.Get_item_name();
            }
            else if (SecondCategoryName==null){
                // Index 1 is the first row after the locked first slot once RemoveItems has
                // trimmed the list, and it becomes the locked second slot.
                item = categories_items.get(1);

                item.Set_WHICHLEVEL(CATEGORYLEVEL.LOCKEDSECOND);
                WHICHTYPE=CATEGORYLEVEL.THIRD;
                SecondCategoryName = categoryItem.Get_item_name();
            }
            Log.d(TAG, "--LOCKED LEVELS--" + "\nLOCKEDFIRST: " + FirstCategoryName + "\nLOCKEDSECOND:" + SecondCategoryName);

            item.Set_item_name(categoryItem.Get_item_name());
            item.setItemUrl(categoryItem.getItemUrl());
            item.Set_SQLCategoryID(categoryItem.Get_SQLCategoryID());
            item.Set_SQLParentID(categoryItem.Get_SQLParentID());

            // Marking the locked row as animated stops it from fading in again later.
            item.Set_hasItem_Animated(true);

        }
        catch (Exception exception){
            // Any exception raised while locking, such as an empty list at get(0), resets both
            // locked slots.
            Log.d(TAG, "IndexOutOfBoundsException");

            ResetLockedLevels(0);
        }



    }

    private void UnlockLevels(CATEGORY_ITEM categoryItem) {
        // Clicking the second locked row frees only slot 1; clicking the first frees both.
        if (categoryItem.Get_WHICHLEVEL() == CATEGORYLEVEL.LOCKEDSECOND)ResetLockedLevels(1);
       else if  (categoryItem.Get_WHICHLEVEL() == CATEGORYLEVEL.LOCKEDFIRST)ResetLockedLevels(0);

    }

    /**
     * A value of 0 or less resets both slots, and exactly 1 resets only slot 1; larger values
     * reset nothing. The freed rows are no longer locked, so the following RemoveItems drops them.
     */
    private void ResetLockedLevels(int firstLevelReset) {
        if (categories_items==null)return;
        if (categories_items.size() > 1 &&  (firstLevelReset<=1)) {
            CATEGORY_ITEM item = categories_items.get(1);
            if (item.Get_WHICHLEVEL() == CATEGORYLEVEL.LOCKEDSECOND) {
                item.Set_WHICHLEVEL(CATEGORYLEVEL.SECOND);
                item.Set_item_name("");
                item.Set_hasItem_Animated(false);

                SecondCategoryName =null;
            }
            // This is set whenever there are at least two rows, even if slot 1 was not locked; the
            // block below overrides it when slot 0 is reset too.
            WHICHTYPE=CATEGORYLEVEL.SECOND;
        }

        if (categories_items.size() > 0 && (firstLevelReset<=0)) {
            CATEGORY_ITEM item =  categories_items.get(0);
            if (item.Get_WHICHLEVEL() == CATEGORYLEVEL.LOCKEDFIRST) {
                item.Set_WHICHLEVEL(CATEGORYLEVEL.FIRST);
                item.Set_item_name("");
                // Clearing the parent id and the first name lets the next first-level click lock
                // slot 0 again.
                ParentCategoryID = -1;
                FirstCategoryName = null;
            }
            WHICHTYPE=CATEGORYLEVEL.FIRST;
        }



    }

    /**
     * Locked rows show their selected marker; other rows hide it. Rows not yet animated fade in
     * once, and rows already animated just become visible.
     */
    private void setItemAnimation(final CATEGORY_ITEM item) {
        if (item.Get_WHICHLEVEL() == CATEGORYLEVEL.LOCKEDFIRST || item.Get_WHICHLEVEL() == CATEGORYLEVEL.LOCKEDSECOND) {
            Log.d(TAG, "item is locked");

            item.Get_holder().TOTALVIEW.setVisibility(View.VISIBLE);
            item.Get_holder().IV_SELECTEDITEM.setVisibility(View.VISIBLE);

        } else if (!item.Get_hasItem_Animated()) {
            Log.d(TAG, "animate item");

            // The flag is set before the animation starts, so a rebind during the fade does not
            // restart it.
            item.Set_hasItem_Animated(true);
            item.Get_holder().IV_SELECTEDITEM.setVisibility(View.INVISIBLE);

            Animation animFadeIn = new AlphaAnimation(0, 1);
                                    animFadeIn.setInterpolator(new DecelerateInterpolator());
                                    item.Get_holder().TOTALVIEW.setAnimation(animFadeIn);
                                    if (!initload) animFadeIn.setDuration(1000);
                                    else animFadeIn.setDuration(200);
                                    animFadeIn.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            item.Get_holder().TOTALVIEW.setVisibility(View.VISIBLE);
                                        }
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

            item.Get_holder().TOTALVIEW.startAnimation(animFadeIn);
        } else {
            Log.d(TAG, "item has animated");
            item.Get_holder().IV_SELECTEDITEM.setVisibility(View.INVISIBLE);
            item.Get_holder().TOTALVIEW.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Views of one list row. TOTALVIEW is the row root and is reassigned on every bind.
     */
    public class CATEGORY_ItemHolder {
        public TextView Category_Name;
        public LinearLayout LL_ITEM_VIEW;
        public View TOTALVIEW;

        public ImageView IV_SELECTEDITEM;


    }

    /**
     * Model of one row, holding its level, display name, SQL ids, URL and the holder of the views
     * it was last bound to.
     */
    public static class CATEGORY_ITEM {
        private CATEGORYLEVEL WHICHLEVEL;
        private String item_name;
        private boolean hasItem_Animated = false;

        private int SQLCategoryID;
        private int SQLParentID;


        private CATEGORY_ItemHolder holder = null;
        private String itemUrl;

        /**
         * item_animated sets the initial animated flag; passing false makes the row fade in the
         * first time it is shown.
         */
        public CATEGORY_ITEM(CATEGORYLEVEL WHICHLEVEL, String item_name, boolean item_animated, int SQLCategoryID, int SQLParentID, String itemUrl) {
            this.WHICHLEVEL = WHICHLEVEL;

            this.item_name = item_name;
            this.hasItem_Animated = item_animated;

            this.SQLCategoryID = SQLCategoryID;
            this.SQLParentID = SQLParentID;
            this.itemUrl = itemUrl;

        }



        public CATEGORYLEVEL Get_WHICHLEVEL() {
            return WHICHLEVEL;
        }

        public String Get_item_name() {
            return item_name;
        }

        public boolean Get_hasItem_Animated() {
            return hasItem_Animated;
        }

        public CATEGORY_ItemHolder Get_holder() {
            return holder;
        }


        public int Get_SQLCategoryID() {
            return SQLCategoryID;
        }

        public int Get_SQLParentID() {
            return SQLParentID;
        }


        public void Set_WHICHLEVEL(CATEGORYLEVEL WHICHLEVEL) {
            this.WHICHLEVEL = WHICHLEVEL;
        }

        public void Set_item_name(String item_name) {
            this.item_name = item_name;
        }

        public void Set_hasItem_Animated(boolean hasItem_Animated) {
            this.hasItem_Animated = hasItem_Animated;
        }

        public void Set_holder(CATEGORY_ItemHolder holder) {
            this.holder = holder;
        }


        public void Set_SQLCategoryID(int SQLCategoryID) {
            this.SQLCategoryID = SQLCategoryID;
        }

        public void Set_SQLParentID(int SQLParentID) {
            this.SQLParentID = SQLParentID;
        }

        public String getItemUrl() {
            return itemUrl;
        }

        public void setItemUrl(String itemUrl) {
            this.itemUrl = itemUrl;
        }
    }


    /**
     * ArrayAdapter over categories_items itself, so changes to that list appear after
     * notifyDataSetChanged.
     */
    public class CATEGORIES_ADAPTER extends ArrayAdapter<CATEGORY_ITEM> {


        public CATEGORIES_ADAPTER() {
            super(Singleton.getAppContext(), R.layout.item_category, categories_items); //item layout and the backing list (categories_items)
        }

        @Override
        public View getView(final int position,  View convertView, ViewGroup parent) {
            try {


                // The row is read from categories_items directly rather than through getItem.
                final CATEGORY_ITEM CurrentItem = categories_items.get(position);

                // first check to see if the view is null. if so, we have to inflate it.
                // to inflate it basically means to render, or show, the view.
                CATEGORY_ItemHolder holder;
                if (convertView == null) {
                    Log.d(TAG, "new list item creation");
                    LayoutInflater inflater = (LayoutInflater) Singleton.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_category, parent, false);

                    holder = new CATEGORY_ItemHolder();
                    holder.Category_Name = (TextView) convertView.findViewById(R.id.Category_Name);
                    holder.LL_ITEM_VIEW = (LinearLayout) convertView.findViewById(R.id.LL_ITEM_VIEW);
                    holder.IV_SELECTEDITEM = (ImageView) convertView.findViewById(R.id.IV_SELECTEDITEM);

                    convertView.setTag(holder);
                } else {
                    Log.d(TAG, String.valueOf(convertView.getTag()));
                    holder = (CATEGORY_ItemHolder) convertView.getTag();
                }
                // Recycled holders move between items, so the row root and the item's holder link
                // are refreshed on every bind for setItemAnimation to reach.
                holder.TOTALVIEW = convertView;
                CurrentItem.Set_holder(holder);

                holder.Category_Name.setText(CurrentItem.Get_item_name());

                holder.LL_ITEM_VIEW.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the first click, later fade-ins use the short 200 ms duration.
                        initload = true;
                        Log.d(TAG, "item click type  " + CurrentItem.Get_item_name());
                        SetTheItem(CurrentItem);
                    }
                });
                setItemAnimation(CurrentItem);
            } catch (Exception e) {
                Log.d(TAG, "User scrolled immediatly after press event");
            }
            return convertView;

        }
    }

}
