/*
 * Shows and persists per-preference search filters for the current category. onCreateView calls
 * initializeFragment, which starts a background thread that reads the category code and category
 * parent name from the database. On the UI thread it then shows the sections for that parent,
 * binds the views and restores the saved filters. When the view is destroyed, SaveFilter runs on a
 * new thread: it turns the current widget states into a JSON array of name/value objects and
 * replaces the stored filters for pref. The fields pref, TRUE_CATEGORY, SavedCategoryParentName
 * and WHICHTYPE are shared by these steps, and the widget fields stay null until SetInitialObjects
 * has run.
 */
package com.ralnovia.craigslistcheckerv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import helper.SqlDatabase;

import messagecenter.BackPressRequestMessage;
import messagecenter.BaseFragment;
import messagecenter.FragmentChangeMessage;
import messagecenter.Inject;
import messagecenter.Listen;
import messagecenter.MessageCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchSettings extends BaseFragment implements View.OnClickListener, TextWatcher {

    /**
     * Used both as the log tag and as the owner key passed to openReadDB, openWriteDB and close.
     */
    private static final String TAG = "FragmentSearchSettings";
    /**
     * The same id also annotates onClearPressed below.
     */
    @Inject(id = R.id.ivClear)
    private ImageView ivClear;
    /**
     * Name of the active preference set, copied from Singleton.currentPrefName. It keys every
     * filter read and write, and it is stored in each saved JSON object.
     */
    private String pref;
    /**
     * One value for each category parent name that SetFilterType recognises; NOTSET means no name
     * has matched.
     */
    public enum FILTERTYPE{
        NOTSET,
        FORSALE,
        HOUSING,
        PERSONALS,
        SERVICES,
        JOBS,
        GIGS,
        COMMUNITY,
        RESUMES,
        ADULT
    }
    /**
     * Category code read on the background thread in CheckCategory, and null until then. Three
     * codes in this list turn on the year-range section and the saving of year fields.
     */
    private String TRUE_CATEGORY = null;

    /**
     * Only a message with id 0 swaps the sub-fragment container to an empty FragmentDummy; other
     * ids are just logged here.
     */
    @Listen(consumed = true)
    public void onMessageReceived(BackPressRequestMessage<Integer> msg){

        Log.d(TAG, "got back press");
        if(msg.id == 0){
            MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment,R.anim.anim_in, R.anim.slideout_to_bottom, new FragmentDummy()));
        }
    }
    @Override
    public void onDestroyView () {
        hideSoftKeyboard();

        // Persist the current filter state in the background
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SaveFilter();
                    }catch(NullPointerException npe){
                        npe.printStackTrace();
                    }
                }
            }).start();
        }catch(NullPointerException npe){
            Log.d(TAG,"GOT A NULL POINTER WHEN CLOSING SETTINGS");
        }
        super.onDestroyView();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View root = super.onCreateView(inflater, container, savedInstanceState);
            initializeFragment();
            // Setting a click listener makes the root clickable, so taps on empty areas are
            // handled by it rather than reaching views underneath; the handler itself only logs.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "root clicked");
                }
            });
            return root;
        }catch(InflateException ie){
            ie.printStackTrace();
            return null;
        }
    }

    /**
     * Category parent name read from the database; it picks WHICHTYPE and is written into each
     * saved object as Filter_CategoryParent.
     */
    private String SavedCategoryParentName;
    @Inject(id = R.id.ivClose)
    private ImageView ivClose;

    /**
     * Closes the panel the same way as the back press, but enters with the slide-in-from-bottom
     * animation.
     */
    @Inject(id = R.id.ivClose)
    private void onClosedPressed() {
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment,R.anim.slidein_frombottom, R.anim.slideout_to_bottom, new FragmentDummy()));
    }
    @Inject(id = R.id.ivClear)
    private void onClearPressed() {
        ResetEverything();
    }
    /**
     * pref must be set before CheckCategory starts, because its thread reads pref at once; the two
     * icons are tinted white.
     */
    private void initializeFragment() {
        pref = Singleton.currentPrefName;
        CheckCategory();

        ivClose.setColorFilter(Color.WHITE);
        ivClear.setColorFilter(Color.WHITE);
    }
    /**
     * Polls openReadDB every 50 ms with no limit until the database opens. It reads both category
     * values and closes the database, then posts the view work to the UI thread. There the order
     * matters: SetFilterType chooses the sections, SetInitialObjects binds the widget fields, and
     * LoadSavedFilter writes into those fields. If no parent name is found, only a toast is shown
     * and no views are bound.
     */
    private void CheckCategory()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait until the database can be opened for reading
                while(!Singleton.sqlDb.openReadDB(TAG)) {
                    Singleton.pause(50);
                }
                // A single column name is requested, so stringArray[0] holds that column's value.
                final String[] fields = new String[1];
                fields[0] = SqlDatabase.CURRENT_CATEGORY_PARENT;
                try {
                    TRUE_CATEGORY = Singleton.sqlDb.getCategoryFromPrefs(pref);
                    final String[] stringArray = Singleton.sqlDb.GetCurrentCategoryObjectsFromPrefs(fields, pref);
                    Singleton.sqlDb.close(TAG);

                    Singleton.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (stringArray != null && stringArray[0] != null) {
                                SavedCategoryParentName = stringArray[0];
                                SetFilterType(SavedCategoryParentName);
                                SetInitialObjects();
                                LoadSavedFilter();
                            } else {
                                Singleton.toastMessage("oops....  :<(  ");
                            }
                        }
                    });
                } catch(IllegalStateException ise){
                    // An IllegalStateException from the database calls is only logged, and the UI
                    // step is then never posted.
                    Log.d(TAG,"IllegalStateException");
                }
            }
        }).start();
    }
    /**
     * Starts by hiding all eleven optional sections, then matches the name exactly against the
     * nine known parents. A name that matches none leaves WHICHTYPE unchanged, which is NOTSET on
     * the first call, so no section is shown. For example, "Housing" sets HOUSING, and
     * Fragment_Set_Objects then shows Sub3, Sub6, Sub7 and Sub8.
     */
    private void SetFilterType(String savedCategoryParentName) {
        Log.d(TAG,"FILTER TYPE = " + savedCategoryParentName);
        getView().findViewById(R.id.LinearLayout_Sub3).setVisibility(View.GONE);
        getView().findViewById(R.id.RelativeLayout_Sub6).setVisibility(View.GONE);
        getView().findViewById(R.id.LinearLayout_Sub7).setVisibility(View.GONE);
        getView().findViewById(R.id.LinearLayout_Sub8).setVisibility(View.GONE);
        getView().findViewById(R.id.LinearLayout_Sub9).setVisibility(View.GONE);
        getView().findViewById(R.id.RelativeLayout_Sub10).setVisibility(View.GONE);
        getView().findViewById(R.id.RelativeLayout_Sub11).setVisibility(View.GONE);
        getView().findViewById(R.id.RelativeLayout_Sub12).setVisibility(View.GONE);
        getView().findViewById(R.id.RelativeLayout_Sub13).setVisibility(View.GONE);
        getView().findViewById(R.id.RelativeLayout_Sub15).setVisibility(View.GONE);
        getView().findViewById(R.id.LinearLayout_Sub70).setVisibility(View.GONE);

        if(savedCategoryParentName.contentEquals("For Sale"))
            WHICHTYPE = FILTERTYPE.FORSALE;
        else if(savedCategoryParentName.contentEquals("Housing"))
            WHICHTYPE = FILTERTYPE.HOUSING;
        else if(savedCategoryParentName.contentEquals("Personals"))
            WHICHTYPE = FILTERTYPE.PERSONALS;
        else if(savedCategoryParentName.contentEquals("Services"))
            WHICHTYPE = FILTERTYPE.SERVICES;
        else if(savedCategoryParentName.contentEquals("Jobs"))
            WHICHTYPE = FILTERTYPE.JOBS;
        else if(savedCategoryParentName.contentEquals("Gigs"))
            WHICHTYPE = FILTERTYPE.GIGS;
        else if(savedCategoryParentName.contentEquals("Community"))
            WHICHTYPE = FILTERTYPE.COMMUNITY;
        else if(savedCategoryParentName.contentEquals("Resumes"))
            WHICHTYPE = FILTERTYPE.RESUMES;
        else if(savedCategoryParentName.contentEquals("Adult"))
            WHICHTYPE = FILTERTYPE.ADULT;

        if(WHICHTYPE != FILTERTYPE.NOTSET)
            Fragment_Set_Objects();
    }
    /**
     * Public, and read again by SaveFilter to decide which type-specific fields to write.
     */
    public FILTERTYPE WHICHTYPE = FILTERTYPE.NOTSET;

    /**
     * Shows only the sections for WHICHTYPE; Services, Community, Resumes and Adult add none. The
     * year-range check below runs for every type, but SaveFilter writes year values only in the
     * FORSALE branch.
     */
    private void Fragment_Set_Objects() {
        Log.d(TAG,"Adding Filter Objects");
        if(WHICHTYPE == FILTERTYPE.FORSALE) {
            getView().findViewById(R.id.LinearLayout_Sub3).setVisibility(View.VISIBLE);
        }else if(WHICHTYPE == FILTERTYPE.HOUSING) {
            getView().findViewById(R.id.LinearLayout_Sub3).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.RelativeLayout_Sub6).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.LinearLayout_Sub7).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.LinearLayout_Sub8).setVisibility(View.VISIBLE);
        }else if(WHICHTYPE == FILTERTYPE.PERSONALS) {
            getView().findViewById(R.id.LinearLayout_Sub9).setVisibility(View.VISIBLE);
        }else if(WHICHTYPE == FILTERTYPE.JOBS) {
            getView().findViewById(R.id.RelativeLayout_Sub10).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.RelativeLayout_Sub11).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.RelativeLayout_Sub12).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.RelativeLayout_Sub15).setVisibility(View.VISIBLE);
        }else if(WHICHTYPE == FILTERTYPE.GIGS) {
            getView().findViewById(R.id.RelativeLayout_Sub13).setVisibility(View.VISIBLE);
        }else if(WHICHTYPE == FILTERTYPE.SERVICES){
            Log.d(TAG,"nothing needs to be added");
        }else if(WHICHTYPE == FILTERTYPE.COMMUNITY){
            Log.d(TAG,"nothing needs to be added");
        }else if(WHICHTYPE == FILTERTYPE.RESUMES){
            Log.d(TAG, "nothing needs to be added");
        }else if(WHICHTYPE == FILTERTYPE.ADULT) {
            Log.d(TAG, "nothing needs to be added");
        }else if(WHICHTYPE == FILTERTYPE.NOTSET) {
            Singleton.toastMessage("Something went wrong ;(");
        }

        // Auto categories also show the year range
        if(TRUE_CATEGORY != null) {
            if (TRUE_CATEGORY.contentEquals("cto") || TRUE_CATEGORY.contentEquals("cta") || TRUE_CATEGORY.contentEquals("ctd")) {
                getView().findViewById(R.id.LinearLayout_Sub70).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * All of these are null until SetInitialObjects runs, and SaveFilter, LoadSavedFilter and the
     * reset helpers all rely on them.
     */
    private CheckBox CheckBox_Today;
    private CheckBox CheckBox_HasImage;
    private CheckBox CheckBox_Cats;
    private CheckBox CheckBox_Dogs;
    private CheckBox CheckBox_Telecommute;
    private CheckBox CheckBox_Contract;
    private CheckBox CheckBox_Internship;
    private CheckBox CheckBox_PartTime;
    private CheckBox CheckBox_NonProfit;
    private CheckBox CheckBox_ForPay;
    private CheckBox CheckBox_NoPay;
    private CheckBox CheckBox_EmployeeChoice;
    private CheckBox CheckBox_FullTime;
    private EditText EditText_MinPrice;
    private EditText EditText_MaxPrice;
    private EditText EditText_Bedrooms;
    private EditText EditText_AgeFrom;
    private EditText EditText_AgeTo;
    private EditText EditText_AutoMin;
    private EditText EditText_AutoMax;
    private ToggleButton ToggleButton_TitleorPost;
    private ToggleButton ToggleButton_Date;
    private ToggleButton ToggleButton_Match;
    private ToggleButton ToggleButton_PriceMax;
    private ToggleButton ToggleButton_PriceMin;
    private Button Button_HousingType;

    /**
     * Binds every widget, then registers this fragment as click listener and text watcher. The
     * listeners go on before LoadSavedFilter fills in text, so restored values also pass through
     * CheckEditTextBoxes. Checkboxes that have no case in onClick simply keep their own toggle
     * state, which SaveFilter reads later.
     */
    private void SetInitialObjects(){
        CheckBox_Today = (CheckBox)getView().findViewById(R.id.CheckBox_Today);
        EditText_MinPrice = (EditText)getView().findViewById(R.id.EditText_MinPrice);
        EditText_MaxPrice = (EditText)getView().findViewById(R.id.EditText_MaxPrice);
        CheckBox_HasImage = (CheckBox) getView().findViewById(R.id.CheckBox_HasImage);
        ToggleButton_TitleorPost = (ToggleButton) getView().findViewById(R.id.ToggleButton_TitleorPost);
        CheckBox_Cats = (CheckBox) getView().findViewById(R.id.CheckBox_Cats);
        CheckBox_Dogs = (CheckBox) getView().findViewById(R.id.CheckBox_Dogs);
        EditText_Bedrooms = (EditText) getView().findViewById(R.id.EditText_Bedrooms);
        Button_HousingType = (Button) getView().findViewById(R.id.Button_HousingType);
        EditText_AgeFrom = (EditText) getView().findViewById(R.id.EditText_AgeFrom);
        EditText_AgeTo = (EditText) getView().findViewById(R.id.EditText_AgeTo);
        CheckBox_Telecommute = (CheckBox) getView().findViewById(R.id.CheckBox_Telecommute);
        CheckBox_Contract = (CheckBox) getView().findViewById(R.id.CheckBox_Contract);
        CheckBox_Internship = (CheckBox) getView().findViewById(R.id.CheckBox_Internship);
        CheckBox_PartTime = (CheckBox) getView().findViewById(R.id.CheckBox_PartTime);
        CheckBox_NonProfit = (CheckBox) getView().findViewById(R.id.CheckBox_NonProfit);
        CheckBox_ForPay = (CheckBox) getView().findViewById(R.id.CheckBox_ForPay);
        CheckBox_NoPay = (CheckBox) getView().findViewById(R.id.CheckBox_NoPay);
        CheckBox_EmployeeChoice = (CheckBox) getView().findViewById(R.id.CheckBox_EmployeeChoice);
        CheckBox_FullTime = (CheckBox) getView().findViewById(R.id.CheckBox_FullTime);
        ToggleButton_Date = (ToggleButton) getView().findViewById(R.id.ToggleButton_Date);
        ToggleButton_Match = (ToggleButton) getView().findViewById(R.id.ToggleButton_Match);
        ToggleButton_PriceMax = (ToggleButton) getView().findViewById(R.id.ToggleButton_PriceMax);
        ToggleButton_PriceMin = (ToggleButton) getView().findViewById(R.id.ToggleButton_PriceMin);
        EditText_AutoMin = (EditText) getView().findViewById(R.id.EditText_AutoMin);
        EditText_AutoMax = (EditText) getView().findViewById(R.id.EditText_AutoMax);


        CheckBox_Today.setOnClickListener(this);
        CheckBox_HasImage.setOnClickListener(this);
        ToggleButton_TitleorPost.setOnClickListener(this);
        CheckBox_Cats.setOnClickListener(this);
        CheckBox_Dogs.setOnClickListener(this);
        Button_HousingType.setOnClickListener(this);
        CheckBox_Telecommute.setOnClickListener(this);
        CheckBox_Contract.setOnClickListener(this);
        CheckBox_Internship.setOnClickListener(this);
        CheckBox_PartTime.setOnClickListener(this);
        CheckBox_NonProfit.setOnClickListener(this);
        CheckBox_ForPay.setOnClickListener(this);
        CheckBox_NoPay.setOnClickListener(this);
        CheckBox_FullTime.setOnClickListener(this);
        CheckBox_EmployeeChoice.setOnClickListener(this);
        ToggleButton_Date.setOnClickListener(this);
        ToggleButton_Match.setOnClickListener(this);
        ToggleButton_PriceMax.setOnClickListener(this);
        ToggleButton_PriceMin.setOnClickListener(this);

        // Any edit to one of these seven fields re-runs the validation for all seven.
        EditText_MinPrice.addTextChangedListener(this);
        EditText_MaxPrice.addTextChangedListener(this);
        EditText_Bedrooms.addTextChangedListener(this);
        EditText_AgeFrom.addTextChangedListener(this);
        EditText_AgeTo.addTextChangedListener(this);
        EditText_AutoMin.addTextChangedListener(this);
        EditText_AutoMax.addTextChangedListener(this);
    }
    /**
     * Left empty; validation waits for afterTextChanged so it sees the finished text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Left empty for the same reason.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * CheckEditTextBoxes may call setText, which fires this method again. That nested pass ends
     * because the new text is empty or already in range.
     */
    @Override
    public void afterTextChanged(Editable s) {
        CheckEditTextBoxes();
    }

    /**
     * The clear helpers uncheck everything, and then InitialSetEverything turns the defaults back
     * on. The end state is title/post on, sort by date, every other box off, all text fields empty
     * and "All Housing Types".
     */
    private void ResetEverything(){
        clearHasImageTitleOrPost();
        ClearTodayOnly();
        clearSortBy();
        clearGigPay();
        clearJobs();
        clearHousing();
        clearAllEditTextBoxes();
        InitialSetEverything();
    }
    /**
     * Default state. A checked TitleorPost means no srchType entry is saved, and a checked Date
     * means "sort=date". Other widgets are not touched here.
     */
    private void InitialSetEverything(){
        ToggleButton_TitleorPost.setChecked(true);
        CheckBox_Today.setChecked(false);
        ToggleButton_Date.setChecked(true);
        CheckBox_ForPay.setChecked(false);
        CheckBox_NoPay.setChecked(false);
        Button_HousingType.setText("All Housing Types");
    }
    private void clearHasImageTitleOrPost(){
        CheckBox_HasImage.setChecked(false);
        ToggleButton_TitleorPost.setChecked(false);
    }
    private void ClearTodayOnly(){CheckBox_Today.setChecked(false);}
    /**
     * Used before checking one sort toggle, so at most one of the four stays checked.
     */
    private void clearSortBy(){
        ToggleButton_Date.setChecked(false);
        ToggleButton_Match.setChecked(false);
        ToggleButton_PriceMax.setChecked(false);
        ToggleButton_PriceMin.setChecked(false);
    }
    private void clearGigPay(){
        CheckBox_ForPay.setChecked(false);
        CheckBox_NoPay.setChecked(false);
    }
    private void clearJobs(){
        CheckBox_Telecommute.setChecked(false);
        CheckBox_Contract.setChecked(false);
        CheckBox_Internship.setChecked(false);
        CheckBox_PartTime.setChecked(false);
        CheckBox_NonProfit.setChecked(false);
        CheckBox_FullTime.setChecked(false);
        CheckBox_EmployeeChoice.setChecked(false);
    }
    private void clearHousing(){
        CheckBox_Cats.setChecked(false);
        CheckBox_Dogs.setChecked(false);
    }
    private void clearAllEditTextBoxes(){
        EditText_MinPrice.setText("");
        EditText_MaxPrice.setText("");
        EditText_Bedrooms.setText("");
        EditText_AgeFrom.setText("");
        EditText_AgeTo.setText("");
        EditText_AutoMin.setText("");
        EditText_AutoMax.setText("");
    }
    /**
     * Returns null when setValue is empty or a JSONException occurs. Each object holds the name,
     * the value already in key=value form, the parent name and pref. For example, ("Bedrooms",
     * "bedrooms=2") gives an object whose Filter_Value is "bedrooms=2".
     */
    private JSONObject getJsonObject(String objectName, String setValue){
        if(setValue.length() > 0){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Filter_Name",objectName);
                jsonObject.put("Filter_Value", setValue);
                jsonObject.put("Filter_CategoryParent", SavedCategoryParentName);
                jsonObject.put("Filter_PrefName", pref);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Precedence is Match, then PriceMin, then PriceMax; with none of these checked the result is
     * date. setSortedBy uses the inverse mapping, so saving and loading restores the same toggle.
     */
    private String getSortByChecked(){
        if(ToggleButton_Match.isChecked()) return "sort=rel";
        else if(ToggleButton_PriceMin.isChecked()) return "sort=pricedsc";
        else if(ToggleButton_PriceMax.isChecked()) return "sort=priceasc";
        else return "sort=date";
    }
    /**
     * An unrecognised value leaves all four toggles unchecked, because clearSortBy has already
     * run; a later save would then write "sort=date".
     */
    private void setSortedBy(String sortedBy){
        clearSortBy();
        if(sortedBy.contentEquals("sort=date"))
            ToggleButton_Date.setChecked(true);
        else if(sortedBy.contentEquals("sort=rel"))
            ToggleButton_Match.setChecked(true);
        else if(sortedBy.contentEquals("sort=pricedsc"))
            ToggleButton_PriceMin.setChecked(true);
        else if(sortedBy.contentEquals("sort=priceasc"))
            ToggleButton_PriceMax.setChecked(true);
    }
    /**
     * The array always starts with a SortBy entry, followed by the shared flags and then the
     * entries for WHICHTYPE. A number field is written only when it is non-empty and parses above
     * zero, so "0" is dropped. CheckEditTextBoxes has already cleared unparsable and negative
     * text, so parseInt sees only integers. Age fields are clamped only from two characters up, so
     * a single "5" is saved as min_pers_age=5.
     */
    private void SaveFilter() throws NullPointerException{
        JSONArray save_array = new JSONArray();
        save_array.put(getJsonObject("SortBy", getSortByChecked()));
        if(CheckBox_Today.isChecked()){ save_array.put(getJsonObject("PostedToday","postedToday=1")); }
        if(CheckBox_HasImage.isChecked()){ save_array.put(getJsonObject("HasImage","hasPic=1")); }
        // The entry is stored only when the toggle is unchecked; checked is the default and stores
        // nothing.
        if(!ToggleButton_TitleorPost.isChecked()){ save_array.put(getJsonObject("SearchTitleorPost","srchType=T"));   }

        if(WHICHTYPE == FILTERTYPE.FORSALE) {
            String MaxPrice = EditText_MaxPrice.getText().toString().trim();
            String MinPrice = EditText_MinPrice.getText().toString().trim();
            if(MaxPrice.length() >= 1 && Integer.parseInt(MaxPrice) > 0)
                save_array.put(getJsonObject("MaxPrice", "max_price=" + MaxPrice));
            if(MinPrice.length() >= 1 && Integer.parseInt(MinPrice) > 0)
                save_array.put(getJsonObject("MinPrice", "min_price=" + MinPrice));

            // Year limits are saved only for these three category codes, mirroring when
            // Fragment_Set_Objects shows the year section.
            if(TRUE_CATEGORY != null) {
                if (TRUE_CATEGORY.contentEquals("cto") || TRUE_CATEGORY.contentEquals("cta") || TRUE_CATEGORY.contentEquals("ctd")) {
                    String MaxYear = EditText_AutoMax.getText().toString().trim();
                    String MinYear = EditText_AutoMin.getText().toString().trim();
                    if(MaxYear.length() >= 1 && Integer.parseInt(MaxYear) > 0)
                        save_array.put(getJsonObject("AutoMaxYear", "max_auto_year=" + MaxYear));
                    if(MinYear.length() >= 1 && Integer.parseInt(MinYear) > 0)
                        save_array.put(getJsonObject("AutoMinYear", "min_auto_year=" + MinYear));
                }
            }
        }else if(WHICHTYPE == FILTERTYPE.HOUSING) {
            String MaxPrice = EditText_MaxPrice.getText().toString().trim();
            String MinPrice = EditText_MinPrice.getText().toString().trim();
            String Bedrooms = EditText_Bedrooms.getText().toString().trim();
            if(MaxPrice.length() >= 1 && Integer.parseInt(MaxPrice) > 0)
                save_array.put(getJsonObject("MaxPrice", "max_price=" + MaxPrice));
            if(MinPrice.length() >= 1 && Integer.parseInt(MinPrice) > 0)
                save_array.put(getJsonObject("MinPrice", "min_price=" + MinPrice));
            if(CheckBox_Cats.isChecked())
                save_array.put(getJsonObject("Cats","pets_cat=1"));
            if(CheckBox_Dogs.isChecked())
                save_array.put(getJsonObject("Dogs","pets_dog=1"));
            if(Bedrooms.length() >= 1 && Integer.parseInt(Bedrooms) > 0)
                save_array.put(getJsonObject("Bedrooms","bedrooms=" + Bedrooms));
            // The housing type is stored as its index in housingTypes; index 0 means all types
            String HouseType = Button_HousingType.getText().toString().trim();
            // Finds the button text's index in housingTypes. For example, "Condo" is index 2, so
            // housing_type=2 is written. Index 0 or text not in the list writes nothing.
            for(int i = 0; i < housingTypes.length; i++){
                if(housingTypes[i].contentEquals(HouseType)){
                    if(i > 0)save_array.put(getJsonObject("HousingType", "housing_type=" + i));
                    break;
                }
            }
        }else if(WHICHTYPE == FILTERTYPE.PERSONALS) {
            String AgeFrom = EditText_AgeFrom.getText().toString().trim();
            String AgeTo = EditText_AgeTo.getText().toString().trim();
            if(AgeFrom.length() >= 1 && Integer.parseInt(AgeFrom) > 0)
                save_array.put(getJsonObject("AgeFrom","min_pers_age=" + AgeFrom));
            if(AgeTo.length() >= 1 && Integer.parseInt(AgeTo) > 0)
                save_array.put(getJsonObject("AgeTo","max_pers_age=" + AgeTo));
        }else if(WHICHTYPE == FILTERTYPE.JOBS) {
            // Each checked job box adds its own entry, so several employment_type entries can be
            // saved together.
            if(CheckBox_Telecommute.isChecked())
                save_array.put(getJsonObject("Telecommute","is_telecommuting=1"));
            if(CheckBox_Contract.isChecked())
                save_array.put(getJsonObject("Contract","employment_type=3"));
            if(CheckBox_Internship.isChecked())
                save_array.put(getJsonObject("Internship","is_internship=1"));
            if(CheckBox_PartTime.isChecked())
                save_array.put(getJsonObject("PartTime","employment_type=2"));
            if(CheckBox_NonProfit.isChecked())
                save_array.put(getJsonObject("NonProfit","is_nonprofit=1"));
            if(CheckBox_FullTime.isChecked())
                save_array.put(getJsonObject("FullTime","employment_type=1"));
            if(CheckBox_EmployeeChoice.isChecked())
                save_array.put(getJsonObject("EmployeeChoice","employment_type=4"));
        }else if(WHICHTYPE == FILTERTYPE.GIGS) {
            // onClick keeps ForPay and NoPay exclusive, so clicks leave at most one isPayed entry.
            if(CheckBox_ForPay.isChecked())
                save_array.put(getJsonObject("isPayed","is_paid=yes"));
            if(CheckBox_NoPay.isChecked())
                save_array.put(getJsonObject("isPayed","is_paid=no"));
        }else if(WHICHTYPE == FILTERTYPE.SERVICES){
            Log.d(TAG,"nothing need to be added");
        }else if(WHICHTYPE == FILTERTYPE.COMMUNITY){
            Log.d(TAG,"nothing need to be added");
        }else if(WHICHTYPE == FILTERTYPE.RESUMES){
            Log.d(TAG,"nothing need to be added");
        }else if(WHICHTYPE == FILTERTYPE.ADULT){
            Log.d(TAG,"nothing need to be added");
        }else if(WHICHTYPE == FILTERTYPE.NOTSET){
            Log.d(TAG,"nothing set");
        }

        // Waits in 50 ms steps until the database opens for writing. Existing filters for pref are
        // removed before adding, so the new array replaces the old one instead of adding to it.
        while(!Singleton.sqlDb.openWriteDB(TAG)){ Singleton.pause(50);  }
        Singleton.sqlDb.removePrefsFilter(pref);
        Singleton.sqlDb.addJSONFiltersToFiltersTable(save_array.toString());
        Singleton.sqlDb.close(TAG);
    }
    /**
     * The position in this array is the stored housing_type value, so reordering or inserting
     * entries changes the meaning of saved numbers. "Cancel" is only a dialog choice and is never
     * written to the button.
     */
    private final String[] housingTypes = { "All Housing Types", "Apartment", "Condo", "Cottage/Cabin", "Duplex", "Flat", "House", "In-Law", "Loft", "Townhouse", "Manufactured", "Assisted Living","Land", "Cancel" };
    /**
     * Called on the UI thread from CheckCategory, so the 50 ms polling waits on that thread. An
     * empty result clears any stored filter for pref and applies the defaults; otherwise every
     * stored entry is applied to the widgets.
     */
    private void LoadSavedFilter(){
        while(!Singleton.sqlDb.openWriteDB(TAG)){ Singleton.pause(50); }
        Log.d(TAG,SavedCategoryParentName + "--" + pref);

        JSONArray filters = Singleton.sqlDb.getFilterSavedData(pref);
        if(filters.length() < 1){
            Singleton.sqlDb.removePrefsFilter(pref);
            InitialSetEverything();
        }else {
            SetEverythingFromLoadedData(filters);
            Log.d(TAG, filters.toString());
        }
        Singleton.sqlDb.close(TAG);
    }
    /**
     * Entries are applied one at a time, so one that lacks a key is logged and skipped without
     * affecting the rest.
     */
    private void SetEverythingFromLoadedData(JSONArray LoadedData){
        String Filter_Name;
        String Filter_Value;

        for(int i = 0; i < LoadedData.length(); i++){
            try {
                JSONObject filterObject = LoadedData.getJSONObject(i);
                Filter_Name = filterObject.getString("Filter_Name");
                Filter_Value = filterObject.getString("Filter_Value");
                SetViewEqualToJsonObject(Filter_Name, Filter_Value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Flag entries need only their name, because being present means checked. Text entries have
     * their prefix stripped, so "max_price=500" puts "500" in the field. HousingType
     * "housing_type=2" becomes index 2 and shows "Condo". Names that are not listed are ignored.
     */
    private void SetViewEqualToJsonObject(String Filter_Name, String Filter_Value){
        if(Filter_Name.contentEquals("SortBy")){
            setSortedBy(Filter_Value);
        }else if(Filter_Name.contentEquals("PostedToday")){
            CheckBox_Today.setChecked(true);
        }else if(Filter_Name.contentEquals("HasImage")){
            CheckBox_HasImage.setChecked(true);
        }else if(Filter_Name.contentEquals("SearchTitleorPost")){
            // This name is saved only when the toggle was off, so restoring it turns the toggle
            // off.
            ToggleButton_TitleorPost.setChecked(false);
        }else if(Filter_Name.contentEquals("MaxPrice")){
            EditText_MaxPrice.setText(Filter_Value.replace("max_price=",""));
        }else if(Filter_Name.contentEquals("MinPrice")){
            EditText_MinPrice.setText(Filter_Value.replace("min_price=",""));
        }else if(Filter_Name.contentEquals("Cats")){
            CheckBox_Cats.setChecked(true);
        }else if(Filter_Name.contentEquals("Dogs")){
            CheckBox_Dogs.setChecked(true);
        }else if(Filter_Name.contentEquals("Bedrooms")){
            EditText_Bedrooms.setText(Filter_Value.replace("bedrooms=",""));
        }else if(Filter_Name.contentEquals("HousingType")){
            int houseType = Integer.valueOf(Filter_Value.replace("housing_type=",""));
            Button_HousingType.setText(housingTypes[houseType]);
        }else if(Filter_Name.contentEquals("AgeFrom")){
            EditText_AgeFrom.setText(Filter_Value.replace("min_pers_age=",""));
        }else if(Filter_Name.contentEquals("AgeTo")){
            EditText_AgeTo.setText(Filter_Value.replace("max_pers_age=",""));
        }else if(Filter_Name.contentEquals("Telecommute")){
            CheckBox_Telecommute.setChecked(true);
        }else if(Filter_Name.contentEquals("Contract")){
            CheckBox_Contract.setChecked(true);
        }else if(Filter_Name.contentEquals("Internship")){
            CheckBox_Internship.setChecked(true);
        }else if(Filter_Name.contentEquals("PartTime")){
            CheckBox_PartTime.setChecked(true);
        }else if(Filter_Name.contentEquals("FullTime")){
            CheckBox_FullTime.setChecked(true);
        }else if(Filter_Name.contentEquals("EmployeeChoice")){
            CheckBox_EmployeeChoice.setChecked(true);
        }else if(Filter_Name.contentEquals("NonProfit")){
            CheckBox_NonProfit.setChecked(true);
        }else if(Filter_Name.contentEquals("isPayed")){
            // Any isPayed value other than "is_paid=yes" checks NoPay.
            if(Filter_Value.contentEquals("is_paid=yes"))
                CheckBox_ForPay.setChecked(true);
            else
                CheckBox_NoPay.setChecked(true);
        }else if(Filter_Name.contentEquals("AutoMaxYear")){
            EditText_AutoMax.setText(Filter_Value.replace("max_auto_year=",""));
        }else if(Filter_Name.contentEquals("AutoMinYear")){
            EditText_AutoMin.setText(Filter_Value.replace("min_auto_year=",""));
        }

    }

    /**
     * The four sort toggles act like a radio group: all are cleared and the clicked one is
     * checked, so clicking the one already on keeps it on. ForPay and NoPay uncheck each other;
     * other registered views have no case here.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ToggleButton_Date:
                clearSortBy();
                ToggleButton_Date.setChecked(true);
                break;
            case R.id.ToggleButton_Match:
                clearSortBy();
                ToggleButton_Match.setChecked(true);
                break;
            case R.id.ToggleButton_PriceMax:
                clearSortBy();
                ToggleButton_PriceMax.setChecked(true);
                break;
            case R.id.ToggleButton_PriceMin:
                clearSortBy();
                ToggleButton_PriceMin.setChecked(true);
                break;
            case R.id.Button_HousingType:
                SetHousingType();
                break;
            case R.id.CheckBox_ForPay:
                CheckBox_NoPay.setChecked(false);
                break;
            case R.id.CheckBox_NoPay:
                CheckBox_ForPay.setChecked(false);
                break;
        }
    }
    /**
     * Lists housingTypes in a dialog and puts the chosen label on the button, where SaveFilter
     * maps it back to an index. Choosing "Cancel" leaves the button unchanged.
     */
    private void SetHousingType(){
        AlertDialog.Builder builder = new AlertDialog.Builder(Singleton.getMainActivity());
        builder.setItems(housingTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if(!housingTypes[item].contentEquals("Cancel"))
                    Button_HousingType.setText(housingTypes[item]);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Each field is checked on its own. Empty text is skipped. Text that int cannot parse, such as
     * letters or a value past the int range, is cleared, and negative numbers are cleared.
     * Clearing or clamping calls setText, which re-enters this method through afterTextChanged.
     */
    private void CheckEditTextBoxes(){
        try {
            String check_minPrice = EditText_MinPrice.getText().toString().trim();
            if(check_minPrice.length() > 0) {
                int min = Integer.parseInt(check_minPrice);
                if (min < 0) EditText_MinPrice.setText("");
            }
        }
        catch(NumberFormatException nfe) {
            Log.d(TAG,"Couldn't parse EditText_MinPrice");
            EditText_MinPrice.setText("");
        }
        try {
            String check_maxPrice = EditText_MaxPrice.getText().toString().trim();
            if(check_maxPrice.length() > 0) {
                int max = Integer.parseInt(check_maxPrice);
                if (max < 0) EditText_MaxPrice.setText("");
            }
        }
        catch(NumberFormatException nfe) {
            Log.d(TAG,"Couldn't parse EditText_MaxPrice");
            EditText_MaxPrice.setText("");
        }
        try {
            String check_bedrooms = EditText_Bedrooms.getText().toString().trim();
            if(check_bedrooms.length() > 0) {
                int bedrooms = Integer.parseInt(check_bedrooms);
                if (bedrooms < 0) EditText_Bedrooms.setText("");
            }
        }
        catch(NumberFormatException nfe) {
            Log.d(TAG,"Couldn't parse EditText_Bedrooms");
            EditText_Bedrooms.setText("");
        }
        // Ages are only clamped to 18..85 once at least two characters are entered
        if(EditText_AgeFrom.getText().toString().length() > 1) {
            try {
                String check_ageFrom = EditText_AgeFrom.getText().toString().trim();
                if(check_ageFrom.length() > 0) {
                    int ageFrom = Integer.parseInt(check_ageFrom);
                    // For example, "99" becomes "85" and "17" becomes "18"; the nested pass then
                    // sees a value in range and changes nothing.
                    if (ageFrom > 85) EditText_AgeFrom.setText("85");
                    else if (ageFrom < 18) EditText_AgeFrom.setText("18");
                }
            }
            catch(NumberFormatException nfe) {
                Log.d(TAG,"Couldn't parse EditText_AgeFrom");
                EditText_AgeFrom.setText("");
            }
        }
        // Same clamp for the upper age, checked on its own, so an AgeTo below AgeFrom is not
        // rejected here.
        if(EditText_AgeTo.getText().toString().length() > 1) {
            try {
                String check_ageTo = EditText_AgeTo.getText().toString().trim();
                if(check_ageTo.length() > 0) {
                    int ageTo = Integer.parseInt(check_ageTo);
                    if (ageTo > 85) EditText_AgeTo.setText("85");
                    else if (ageTo < 18) EditText_AgeTo.setText("18");
                }
            }
            catch(NumberFormatException nfe) {
                Log.d(TAG,"Couldn't parse EditText_AgeTo");
                EditText_AgeTo.setText("");
            }
        }
        // Year limits are only checked for being non-negative integers; no year range is applied.
        try {
            String check_AutoMin = EditText_AutoMin.getText().toString().trim();
            if(check_AutoMin.length() > 0) {
                int AutoMin = Integer.parseInt(check_AutoMin);
                if (AutoMin < 0 ) EditText_AutoMin.setText("");
            }
        }
        catch(NumberFormatException nfe) {
            Log.d(TAG,"Couldn't parse EditText_AutoMin");
            EditText_AutoMin.setText("");
        }
        try {
            String check_AutoMax = EditText_AutoMax.getText().toString().trim();
            if(check_AutoMax.length() > 0) {
                int AutoMax = Integer.parseInt(check_AutoMax);
                if (AutoMax < 0) EditText_AutoMax.setText("");
            }
        }
        catch(NumberFormatException nfe) {
            Log.d(TAG,"Couldn't parse EditText_AutoMax");
            EditText_AutoMax.setText("");
        }
    }

    /**
     * Layout resource for this fragment's view.
     */
    @Override
    public int getLayout() { return R.layout.fragment_searchsettings; }
}
