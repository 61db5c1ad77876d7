/*
 * Shows a drill-down list for choosing which locations a preference set covers, and saves the
 * choices to a shared SQL database. The top rows offer cities, states, countries or the world.
 * Picking one locks it into row 0, and a country or state picked below it locks into row 1 or 2.
 * Each lock or unlock sets WHICHTYPE and the level names, then RemoveItems drops the unlocked rows
 * and setNextLevel loads the next level on a worker thread. Database work runs on threads that
 * wait for the database, and list and view changes are posted to the main thread.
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
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import messagecenter.BackPressRequestMessage;
import messagecenter.BaseFragment;
import messagecenter.FragmentChangeMessage;
import messagecenter.Inject;
import messagecenter.Listen;
import messagecenter.MessageCenter;
import messagecenter.SimpleMessage;

public class FragmentLocation extends BaseFragment {

	/**
	 * Name of the SharedPreferences file where CheckIfPreferencesHasSavedCities records the
	 * current preference name and its saved location count.
	 */
	private static final String DATA_FILE = "DATA_FILE";
	private static final String TAG = "LocationFragment";
	
	private LOCATIONS_ADAPTER locations_adapter;
	/**
	 * SetTheItem tests names against index 1 (states), 2 (countries) and 3 (world), so the order
	 * of these entries matters.
	 */
	final String[] HIGHLEVEL = {"Select Cities", "Select States", "Select Countries", "Select the World"};
	/**
	 * The three LOCKED values mark rows pinned at positions 0, 1 and 2 that show the chosen
	 * top-level choice, country and state. RemoveItems and getspecificItemFromList keep these rows
	 * and drop the rest.
	 */
	public enum LOCATIONLEVEL{HIGH, COUNTRY, STATE, CITY, LOCKEDHIGH, LOCKEDCOUNTRY, LOCKEDSTATE};
	
	//The Level The Class is Currently set to fill list
	public LOCATIONLEVEL WHICHTYPE = LOCATIONLEVEL.HIGH;
	/**
	 * Each name stays empty until SetLockedLevel fills it, and it fills them strictly in the order
	 * high, country, state. ResetLockedLevels empties them again, and SetTheItem branches on which
	 * ones are set.
	 */
	private String HighLevelName = "";
	private String CountryLevelName = "";
	private String StateLevelName = "";
	
	private ListView Locations_Listview;
	/**
	 * Backing list of the adapter, changed only on the main thread; tempitems is filled by the
	 * worker in setNextLevel and then copied into it.
	 */
	private ArrayList<LOCATION_ITEM> locationitems = new ArrayList<LOCATION_ITEM>();
	private ArrayList<LOCATION_ITEM> tempitems = new ArrayList<LOCATION_ITEM>();
	
	/**
	 * False until the first row click; setItemAnimation uses it to choose a 1000 ms fade for the
	 * first load and 200 ms afterwards.
	 */
	private boolean initload = false;
	
	/**
	 * Preference set name passed to every database call; it is read once in initializeFragment.
	 */
	private String pref;
	
	//Views
	@Inject(id = R.id.ivClear)
	private ImageView ivClear;
	
	@Inject(id = R.id.ivClose)
	private ImageView ivClose;
	
	//Closed Pressed
	@Inject(id = R.id.ivClose)
	private void onClosedPressed(){
		// Replaces the sub-fragment container with an empty FragmentDummy, sliding this screen out
		// to the bottom.
		MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment, R.anim.slidein_frombottom, R.anim.slideout_to_bottom, new FragmentDummy()));
	}
	@Inject(id = R.id.ivClear)
	private void onClearPressed(){
		// Clearing deletes every saved location of this preference set, not only the rows now on
		// screen.
		remove_everything();
	}
	
	/**
	 * Only a back press with id 0 closes the screen; any other id is ignored here.
	 */
	@Listen(consumed = true)
	public void onMessageReceived(BackPressRequestMessage<Integer> msg){
		Log.d(TAG, "got back press");
		switch(msg.id){
		case 0: //on level=0 Exit location screen
			onClosedPressed(); 
			break;
		}
	}
	
	@Override
	public void onDestroyView() {
		// Nulling these is what the worker threads check: setNextLevel and remove_everything leave
		// the list alone once they are null, and a NullPointerException during a load is taken as
		// the screen closing.
		if(locations_adapter != null){ locations_adapter.clear(); locations_adapter = null; }
		if(locationitems != null){locationitems.clear(); locationitems = null; }
		if(tempitems != null){ tempitems.clear(); tempitems = null; }
		MessageCenter.send(new SimpleMessage<Integer>(112));
		hideSoftKeyboard();
		super.onDestroyView();
	}
	
	@Override
	public int getLayout(){
		return R.layout.fragment_location;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		//Initialize adapters etc..
		initializeFragment();
		
		// A click listener makes the root clickable, so taps on empty space are taken here and
		// only logged.
		rootView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.d(TAG, "root clicked");
			}
		});
		
		return rootView;
	}
	
	private void initializeFragment(){
		//PREFERENCES STUFF
		pref = Singleton.currentPrefName;
		// Runs on its own thread and sets the clear button's visibility once the saved count is
		// known.
		CheckIfPreferencesHasSavedCities();
		
		//init Views
		setNextLevel();
		ivClose.setColorFilter(Color.WHITE);
		ivClear.setColorFilter(Color.WHITE);
		
		locations_adapter = new LOCATIONS_ADAPTER();
		Locations_Listview = (ListView)getView().findViewWithTag("LOCATION_LISTVIEW");
		Locations_Listview.setAdapter(locations_adapter);
	}
	
	
	private void setNextLevel(){
		(new Thread(new Runnable(){
			public void run(){
				Log.d(TAG, "Next Level to set = " + WHICHTYPE);
				
				// onDestroyView nulls tempitems, so a load started after the view is gone stops
				// here.
				if(tempitems == null){return;}
				
				// This spins in 50 ms steps until the shared database can be opened for reading.
				// Holding it also keeps another load from filling tempitems at the same time.
				while(Singleton.sqlDb.openReadDB(TAG) == false){ Singleton.pause(50); }
				// The rows of this load, copied for the UI thread before another load refills tempitems.
				final ArrayList<LOCATION_ITEM> loaded = new ArrayList<LOCATION_ITEM>();
				try{
					tempitems.clear();
					
					if(WHICHTYPE == LOCATIONLEVEL.HIGH){
						setHighLevel();
					}
					else if(WHICHTYPE == LOCATIONLEVEL.COUNTRY){
						Log.d(TAG, HighLevelName);
						setCountryLevel();
					}
					else if(WHICHTYPE == LOCATIONLEVEL.STATE){
						Log.d(TAG, CountryLevelName);
						setStateLevel();
					}
					else if(WHICHTYPE == LOCATIONLEVEL.CITY){
						Log.d(TAG, StateLevelName);
						setCityLevel();
					}
					loaded.addAll(tempitems);
				}catch(NullPointerException e){
					Log.d(TAG, "NullPointerException, the screen closed while loading");
				}
				Singleton.sqlDb.close(TAG);
				Singleton.getMainActivity().runOnUiThread(new Runnable() { public void run() {
					// smoothScrollToPositionFromTop needs Honeycomb or later. Older versions fall
					// back to jumping to the top.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){Locations_Listview.smoothScrollToPositionFromTop(0, 0, 50);}
					else{Locations_Listview.setSelectionAfterHeaderView();}
					// Both are null once onDestroyView has run, so a load that finishes after the
					// screen closed changes nothing.
					if(locations_adapter != null && tempitems != null){
						// The whole list is replaced, so a locked row survives a level change only
						// if the database call, which got a copy of the old rows, returns it.
						locationitems.clear();
						locationitems.addAll(loaded);
						locations_adapter.notifyDataSetChanged();
					}
				}});
			}
		})).start();
	}
	
	
	/**
	 * The world row starts checked only when the preference set has a saved Location entry for
	 * every location and at least one location exists. For example, 0 of 0 leaves it unchecked,
	 * while 40 saved of 40 checks it.
	 */
	private void setHighLevel() {
		try{
	        for(int i = 0;i < HIGHLEVEL.length;i++){
	        	if(i == 3){
	        		LOCATION_ITEM tmpitem = new LOCATION_ITEM(LOCATIONLEVEL.HIGH, HIGHLEVEL[i], false, 0, 0, 0);
	        		if(Singleton.sqlDb.getPrefSpecificSavedTitleCount("Location",pref) == Singleton.sqlDb.getLocationCount() && Singleton.sqlDb.getLocationCount() != 0){
	        			tmpitem.Set_ItemisChecked(true);
	        		}
	        		if(tempitems != null){
	        			tempitems.add(tmpitem);
	        		}
	        	}
	        	else{
	        		if(tempitems != null){
	        			tempitems.add(new LOCATION_ITEM(LOCATIONLEVEL.HIGH,HIGHLEVEL[i], false, 0, 0, 0));
	        		}
	        	}
	        }
		}catch(NullPointerException e){
			Log.d(TAG, "NullPointerException on setting high level"); 
			// Any null while building is treated as broken state and wipes every saved location of
			// this preference set.
			remove_everything();
		}
    }
	
	
	// The levels below fill a copy of the list, since the UI thread lays out locationitems itself.
	private void setCountryLevel() {
		tempitems.addAll(Singleton.sqlDb.getListofCountries(new ArrayList<LOCATION_ITEM>(locationitems), pref));
	    // For the states choice, only the United States row and locked rows are kept, so that
	    // choice drills down through that one country.
	    if(HighLevelName.contentEquals(HIGHLEVEL[1])){ //Select States: filter out everything but USA
	    	tempitems = getspecificItemFromList("United States");
	    }
    }
	
	
	/**
	 * Filters tempitems in place and returns the same list, keeping rows named Stringtofilter and
	 * locked rows. After each removal i becomes -1, so the loop's increment restarts the scan at
	 * 0. For example, [A, United States, B] loses A, restarts, then loses B.
	 */
	private ArrayList<LOCATION_ITEM> getspecificItemFromList(String Stringtofilter) throws NullPointerException{
    	for(int i = 0; i < tempitems.size(); i++){
    		LOCATION_ITEM item = tempitems.get(i);
    		if(item.Get_item_name().contentEquals(Stringtofilter) == false 
    				&& item.Get_WHICHLEVEL() != LOCATIONLEVEL.LOCKEDHIGH
    				&& item.Get_WHICHLEVEL() != LOCATIONLEVEL.LOCKEDCOUNTRY
    				&& item.Get_WHICHLEVEL() != LOCATIONLEVEL.LOCKEDSTATE ){ 
    			tempitems.remove(i); i = -1; //if anything but temp item then remove
    		}
    	}
    	return tempitems;
    }
	
	
	private void setStateLevel() {
		// States are loaded for the locked country's name, so SetLockedLevel must have set
		// CountryLevelName first.
		tempitems.addAll(Singleton.sqlDb.getListofStates(this.CountryLevelName, new ArrayList<LOCATION_ITEM>(locationitems), pref));
    }
	
	
	private void setCityLevel() {
		// Cities are loaded for the locked state's name, which SetLockedLevel sets before
		// WHICHTYPE becomes CITY.
		tempitems.addAll(Singleton.sqlDb.getListofCities(this.StateLevelName, new ArrayList<LOCATION_ITEM>(locationitems), pref));
    }
	
	
	/**
	 * Posts to the main thread, drops every unlocked row, refreshes the list, then starts the next
	 * load through AdapterChange. For example, [LOCKEDHIGH, a, b] becomes [LOCKEDHIGH] after two
	 * removals at index 1. The load reads WHICHTYPE when its thread runs, so callers set WHICHTYPE
	 * before calling this.
	 */
	private void RemoveItems(){
		Log.d(TAG, "locationitems size = " + locationitems.size());
        Singleton.getMainActivity().runOnUiThread(new Runnable() { public void run() {
	        for(int i = 0;i < locationitems.size();i++)
	        {
	            LOCATION_ITEM tmpitem = locationitems.get(i);
	            if(tmpitem.Get_WHICHLEVEL() != LOCATIONLEVEL.LOCKEDHIGH
	            		&& tmpitem.Get_WHICHLEVEL() != LOCATIONLEVEL.LOCKEDCOUNTRY
	            		&& tmpitem.Get_WHICHLEVEL() != LOCATIONLEVEL.LOCKEDSTATE){
	            	
	            	Log.d(TAG, "remove item");
	                locationitems.remove(i); i = -1; //removes the unlocked item and restarts the scan
	            }
	        }
	        locations_adapter.notifyDataSetChanged();
	        AdapterChange();
	    }});
    }
	private void AdapterChange(){
		setNextLevel();
    }
	
	
	/**
	 * On a worker thread, deletes every saved Location entry for the preference set and refreshes
	 * the clear button. It then unlocks all levels and reloads on the main thread. Called on
	 * clear, on unchecking the world row, and when setHighLevel or SetLockedLevel fail.
	 */
	private void remove_everything(){
		(new Thread(new Runnable(){
			public void run(){
					while(Singleton.sqlDb.openWriteDB(TAG) == false){ Singleton.pause(50); }
					Singleton.sqlDb.removePrefsLocations("Location", pref);
					Singleton.sqlDb.close(TAG);
					
					// Started only after the delete above has finished and closed the database, so
					// its count includes the removal.
					CheckIfPreferencesHasSavedCities();
					// The locked rows are undone and the list reloaded on the UI thread, which owns
					// them, unless the screen has closed. At the top level there are no locked rows,
					// but the reload clears the world entry's check.
					Singleton.getMainActivity().runOnUiThread(new Runnable() { public void run() {
						if(locationitems == null){return;}
						if(WHICHTYPE != LOCATIONLEVEL.HIGH){
							ResetLockedLevels(0);
						}
						RemoveItems();
					}});
			}
		})).start();
	}
	
	
	private void click_handle(String txt){
		Log.d(TAG, txt + " CLICK");
	}
	
	
	/**
	 * Decides what a row click does from the row's level and the locked names. A locked row
	 * unlocks itself and the levels below it, and the world row toggles. Other rows are either
	 * toggled in place by CheckItem, which saves or deletes them, or locked as the next level by
	 * SetLockedLevel and then reloaded by RemoveItems. For example: at the top, click Select
	 * Countries, then row 0 locks and countries load; click Canada, and it is checked; click
	 * another country, and it locks and its states load.
	 */
	private void SetTheItem(LOCATION_ITEM tmpitem) {
		if(tmpitem.Get_WHICHLEVEL() == LOCATIONLEVEL.LOCKEDHIGH
        		|| tmpitem.Get_WHICHLEVEL() == LOCATIONLEVEL.LOCKEDCOUNTRY
        		|| tmpitem.Get_WHICHLEVEL() == LOCATIONLEVEL.LOCKEDSTATE){
			UnlockLevels(tmpitem); //when you select a new level to check, all other preset levels unlock
        	RemoveItems();
		}
		else if(tmpitem.Get_item_name().contentEquals(HIGHLEVEL[3])){ //Select the World
        	WHICHTYPE = LOCATIONLEVEL.HIGH;
        	//Add a check mark Select the world if click
        	CheckSearchTheWorldClick(tmpitem);
        }
        else if(HighLevelName.contentEquals(HIGHLEVEL[1]) && CountryLevelName.contentEquals("United States")){
        	// With states chosen and the United States locked, every click toggles a state.
        	WHICHTYPE = LOCATIONLEVEL.STATE; //Select the States
    		CheckItem(tmpitem);
        }
        else if(HighLevelName.contentEquals(HIGHLEVEL[1]) && CountryLevelName.contentEquals("")){ //Select the States
        	// With states chosen and no country yet, the clicked row, the United States (the only
        	// unlocked row setCountryLevel keeps), becomes the locked country.
        	WHICHTYPE = LOCATIONLEVEL.STATE;
    		SetLockedLevel(tmpitem);
        	RemoveItems();
        }
        else if(HighLevelName.contentEquals(HIGHLEVEL[2]) && CountryLevelName.contentEquals("")){ //Select the Countries
        	// Under the countries choice, the United States and Canada are saved as whole
        	// countries, while any other country is locked so its states can be picked.
        	if(tmpitem.item_name.contentEquals("United States") || tmpitem.item_name.contentEquals("Canada")){
	        	WHICHTYPE = LOCATIONLEVEL.COUNTRY;
	        	CheckItem(tmpitem);
        	}
        	else{
        		SetLockedLevel(tmpitem);
                RemoveItems();
        	}
        }
        else if((HighLevelName.contentEquals(HIGHLEVEL[2]) && !CountryLevelName.contentEquals("United States")) 
        		|| (HighLevelName.contentEquals(HIGHLEVEL[2]) && !CountryLevelName.contentEquals("Canada"))){ //Select the States
        	// No name equals both strings, so under the countries choice this holds for any locked
        	// country, and each click toggles a state.
        	WHICHTYPE = LOCATIONLEVEL.STATE;
    		CheckItem(tmpitem);
        }
        else if(tmpitem.Get_WHICHLEVEL() == LOCATIONLEVEL.CITY){ //Select the Cities
        	// Rows whose level is CITY are toggled as saved cities.
        	WHICHTYPE = LOCATIONLEVEL.CITY;
    		CheckItem(tmpitem);
        }
		else{
			// Otherwise the click locks the next empty level; under the cities choice that means a
			// country first, then a state.
			SetLockedLevel(tmpitem);
        	RemoveItems();
		}
	}
	
	
	/**
	 * Steps back one level. From CITY it unlocks the state row and reloads states; from STATE it
	 * unlocks the country and state rows and reloads countries; from COUNTRY it unlocks everything
	 * and reloads the top level. Returns false when it stepped back and true at HIGH, where there
	 * is nothing to undo.
	 */
	private boolean CheckLevel(){
        if(WHICHTYPE == LOCATIONLEVEL.CITY){ 
        	ResetLockedLevels(2); //Unlocks only the state level
        	RemoveItems();
        	return false;
        }
        else if(WHICHTYPE == LOCATIONLEVEL.STATE){
        	ResetLockedLevels(1); //Unlocks the country and state levels
        	RemoveItems();
        	return false;
        }
        else if(WHICHTYPE == LOCATIONLEVEL.COUNTRY){
        	ResetLockedLevels(0); //Unlocks all levels
        	RemoveItems();
        	return false;
        }
        
        return true; //go to next level
	}
	
	
	/**
	 * On a worker thread, counts the preference set's stored locations, records the name and count
	 * in SharedPreferences, then fades the clear button in when the count is above 0 and out when
	 * it is 0. The visibility checks skip the fade when the button already shows the right state.
	 */
	private void CheckIfPreferencesHasSavedCities(){
		(new Thread(new Runnable(){
			public void run(){
				// The 50 ms pause lets a save or delete thread started just before by the same
				// click usually open the database first, so the count tends to include it; nothing
				// enforces that order.
				try{ Thread.sleep(50); }catch(InterruptedException e){}
				while(Singleton.sqlDb.openReadDB(TAG) == false){ Singleton.pause(50); }
				Log.d(TAG, "Checking if user has any current locations saved");
				final int storeditems = Singleton.sqlDb.CheckCurrentStoredLocationsWithPassedPreferenceName(pref);
				Log.d(TAG, Integer.toString(storeditems) + " stored items");
				

				Singleton.getAppContext().getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE).edit().putString("USER_CURRENT_PREFS_NAME", pref).commit();
				
				
				Singleton.getAppContext().getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE).edit().putInt("USER_CURRENT_LOCATION_COUNT", storeditems).commit();
				Singleton.sqlDb.close(TAG);

				Singleton.getMainActivity().runOnUiThread(new Runnable() { @Override
					public void run() {
						if(storeditems > 0){
							if(ivClear.getVisibility() == View.GONE){
								fadeinbutton(true);
							}	
						}
						else{
							if(ivClear.getVisibility() == View.VISIBLE){
								fadeinbutton(false);
							}
						}
					}
				});
			}
		})).start();
	}
	
	
	/**
	 * Fades the clear button in (b true) or out over 300 ms. The button is made visible at the
	 * start either way, so a fade-out can be seen. It is set GONE at the end only when hiding,
	 * which is the state CheckIfPreferencesHasSavedCities tests.
	 */
	private void fadeinbutton(final boolean b){
		Animation animation;
		if(b){
			animation = new AlphaAnimation(0,1);
		}
		else{
			animation = new AlphaAnimation(1,0);
		}
		animation.setInterpolator(new DecelerateInterpolator());
		ivClear.setAnimation(animation);
		animation.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				ivClear.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(b){ivClear.setVisibility(View.VISIBLE);}
				else{ivClear.setVisibility(View.GONE);}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		animation.setDuration(300);
		ivClear.startAnimation(animation);
	}
	
	
	private void CheckSearchTheWorldClick(LOCATION_ITEM tmpitem) {
		// Checking the world saves just this row, but unchecking it wipes every saved location of
		// the preference set.
		if(tmpitem.Get_ItemisChecked() == false){ tmpitem.Set_ItemisChecked(true); tmpitem.Get_holder().IV_Checker.setVisibility(View.VISIBLE); saveItemSQL(tmpitem); }
		else{ tmpitem.Set_ItemisChecked(false); tmpitem.Get_holder().IV_Checker.setVisibility(View.GONE); remove_everything(); }
	}
	
	
	/**
	 * Toggles the check mark through the row's holder, so the row must have been bound in getView.
	 * The change is saved or deleted on a worker thread.
	 */
	private void CheckItem(LOCATION_ITEM tmpitem){
		tmpitem.Get_holder().Checked_Item_Count.setVisibility(View.INVISIBLE);
		if(tmpitem.Get_ItemisChecked() == false){
			tmpitem.Set_ItemisChecked(true); tmpitem.Get_holder().IV_Checker.setVisibility(View.VISIBLE);
			saveItemSQL(tmpitem); 
		}
        else{
        	tmpitem.Set_ItemisChecked(false); tmpitem.Get_holder().IV_Checker.setVisibility(View.INVISIBLE);
        	deleteItemSQL(tmpitem);	
        }
	}
	
	
	/**
	 * StateLevelName goes with the item, so a city is saved along with its locked state name; the
	 * name is empty when no state is locked.
	 */
	private void saveItemSQL(final LOCATION_ITEM tmpitem){
		(new Thread(new Runnable(){
			public void run(){
				while(Singleton.sqlDb.openWriteDB(TAG) == false){ Singleton.pause(50); }
				Singleton.sqlDb.SaveItemToPrefs(tmpitem, pref, StateLevelName);
				Singleton.sqlDb.close(TAG);
			}
		})).start();
	}
	
	
	/**
	 * Passes the same arguments as saveItemSQL, including the current StateLevelName.
	 */
	private void deleteItemSQL(final LOCATION_ITEM tmpitem){
		(new Thread(new Runnable(){
			public void run(){
				while(Singleton.sqlDb.openWriteDB(TAG) == false){ Singleton.pause(50); }
				Singleton.sqlDb.DeleteItemFromPrefs(tmpitem, pref, StateLevelName);
				Singleton.sqlDb.close(TAG);
			}
		})).start();
	}
	
	
	/**
	 * Unlocks the clicked locked row and every level below it: a locked state resets only row 2, a
	 * locked country resets rows 1 and 2, and a locked top row resets all three. WHICHTYPE ends at
	 * the clicked row's own level, so the reload offers that level again.
	 */
	private void UnlockLevels(LOCATION_ITEM tmpitem){
		if(tmpitem.Get_WHICHLEVEL() == LOCATIONLEVEL.LOCKEDSTATE){ ResetLockedLevels(2); }
		else if(tmpitem.Get_WHICHLEVEL() == LOCATIONLEVEL.LOCKEDCOUNTRY){ ResetLockedLevels(1); }
		else if(tmpitem.Get_WHICHLEVEL() == LOCATIONLEVEL.LOCKEDHIGH){ ResetLockedLevels(0); }
	}
	
	
	/**
	 * Resets locked rows by position, from row 2 back to row level, treating rows 0, 1 and 2 as
	 * the high, country and state locks. WHICHTYPE is set for each position passed even if that
	 * row was not locked. Example: level 1 on a 5-row list resets row 2, then row 1, and leaves
	 * WHICHTYPE at COUNTRY; on a 1-row list nothing changes.
	 */
	private void ResetLockedLevels(int level){
		if(locationitems == null){return;}
		if(locationitems.size() > 2 && level <= 2){
			LOCATION_ITEM stateitem = locationitems.get(2); //STATE
			//LOCKED LEVEL, RESET
			if(stateitem.Get_WHICHLEVEL() == LOCATIONLEVEL.LOCKEDSTATE){
				// Clearing hasItem_Animated makes the row fade in again the next time it is drawn.
				stateitem.Set_WHICHLEVEL(LOCATIONLEVEL.STATE); stateitem.Set_item_name(""); stateitem.Set_ItemisChecked(false); stateitem.Set_hasItem_Animated(false); StateLevelName = "";
			}
			WHICHTYPE = LOCATIONLEVEL.STATE;
		}
		
		if(locationitems.size() > 1 && level <= 1){
			LOCATION_ITEM countryitem = locationitems.get(1); //COUNTRY
			//LOCKED LEVEL, RESET
			if(countryitem.Get_WHICHLEVEL() == LOCATIONLEVEL.LOCKEDCOUNTRY){
				countryitem.Set_WHICHLEVEL(LOCATIONLEVEL.COUNTRY); countryitem.Set_item_name(""); countryitem.Set_ItemisChecked(false); countryitem.Set_hasItem_Animated(false); CountryLevelName = "";
			}
			WHICHTYPE = LOCATIONLEVEL.COUNTRY;
		}
		if(locationitems.size() > 0 && level <= 0){
			LOCATION_ITEM highitem = locationitems.get(0); //HIGH
			//LOCKED LEVEL, RESET
			if(highitem.Get_WHICHLEVEL() == LOCATIONLEVEL.LOCKEDHIGH){
				highitem.Set_WHICHLEVEL(LOCATIONLEVEL.HIGH); highitem.Set_item_name(""); highitem.Set_ItemisChecked(false); highitem.Set_hasItem_Animated(false); HighLevelName = "";
			}
			WHICHTYPE = LOCATIONLEVEL.HIGH;
		}
	}
	
	
	/**
	 * Locks the next empty level by turning the row at its position (0, 1 or 2) into a locked row
	 * carrying the clicked name, and sets WHICHTYPE to the level to load next. The row at that
	 * index is reused whatever it held. For example, clicking Select Countries at index 2 turns
	 * row 0 into LOCKEDHIGH named Select Countries. If all three names are already set, or the row
	 * is missing, everything saved is wiped.
	 */
	private void SetLockedLevel(final LOCATION_ITEM tmpitem) throws NullPointerException{
		Log.d(TAG, "setting new locked item " + tmpitem.Get_item_name());
		try{
			
		LOCATION_ITEM lockeditem = null;
		if(HighLevelName.length() == 0){
			lockeditem = locationitems.get(0); //Set the first item
			lockeditem.Set_WHICHLEVEL(LOCATIONLEVEL.LOCKEDHIGH);
			WHICHTYPE = LOCATIONLEVEL.COUNTRY; //get the country level for next set to come
			HighLevelName = tmpitem.Get_item_name();
		}
		else if(CountryLevelName.length() == 0){
			lockeditem = locationitems.get(1); //Set the second item (if high already set)
			lockeditem.Set_WHICHLEVEL(LOCATIONLEVEL.LOCKEDCOUNTRY);
			WHICHTYPE = LOCATIONLEVEL.STATE; //get next level (states)
			CountryLevelName = tmpitem.Get_item_name();
		}
		else if(StateLevelName.length() == 0){
			lockeditem = locationitems.get(2); //Set the third item
			lockeditem.Set_WHICHLEVEL(LOCATIONLEVEL.LOCKEDSTATE);
			WHICHTYPE = LOCATIONLEVEL.CITY;
			StateLevelName = tmpitem.Get_item_name();
		}
		Log.d(TAG, "--LOCKED LEVELS--\n" + "High: " + HighLevelName + "\n" + "Country:" + CountryLevelName + "\n" + "State:" + StateLevelName);
		

		if(lockeditem != null){ //if nothing was able to get lockeditem reset UI
			lockeditem.Set_item_name(tmpitem.Get_item_name());
			// Marked as animated so the locked row does not fade, and a child count of 0 hides its
			// count label.
			lockeditem.Set_hasItem_Animated(true);
			lockeditem.Set_ItemisChecked(false); //redundant check to set false after old lock set state

			lockeditem.Set_ChildItemCount(0); //Reset child count
		}
		else{
			//shouldnt reach here but if reaches here fix
			Log.d(TAG, "SetLockedLevel ISSUE RESET");
			remove_everything();
		}
		}catch(Exception e){ Log.d(TAG,  "SetLockedLevel ISSUE RESET"); remove_everything(); }
	}
	
	
	private void setItemAnimation(final LOCATION_ITEM tmpitem){ //Highlights the items that are enabled.
		if(tmpitem.Get_WHICHLEVEL() != LOCATIONLEVEL.LOCKEDHIGH 
				&& tmpitem.Get_WHICHLEVEL() != LOCATIONLEVEL.LOCKEDCOUNTRY
				&& tmpitem.Get_WHICHLEVEL() != LOCATIONLEVEL.LOCKEDSTATE){
			
			// Each unlocked row fades in once; the flag stops a second fade when getView binds the
			// row again while scrolling.
			if(tmpitem.Get_hasItem_Animated() == false){
				Log.d(TAG, "animate item");
				
				tmpitem.Set_hasItem_Animated(true);
				
				tmpitem.Get_holder().IV_SELECTEDITEM.setVisibility(View.INVISIBLE);
				Animation animation = new AlphaAnimation(0,1);
				animation.setInterpolator(new DecelerateInterpolator());
				tmpitem.Get_holder().TOTALVIEW.setAnimation(animation);
				if(initload == false){ animation.setDuration(1000); } //slower fade before the first click
				else{ animation.setDuration(200);}
				animation.setAnimationListener(new AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation) {
						tmpitem.Get_holder().TOTALVIEW.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationEnd(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
				tmpitem.Get_holder().TOTALVIEW.startAnimation(animation);
			}
			else{
				Log.d(TAG, "item has animated");
				tmpitem.Get_holder().IV_SELECTEDITEM.setVisibility(View.INVISIBLE);
				tmpitem.Get_holder().TOTALVIEW.setVisibility(View.VISIBLE);
			}
		}
		else{ 
			Log.d(TAG, "item is locked");
			// Locked rows show the selection marker and never fade.
			tmpitem.Get_holder().TOTALVIEW.setVisibility(View.VISIBLE);
        	tmpitem.Get_holder().IV_SELECTEDITEM.setVisibility(View.VISIBLE);
        }
		
		if(tmpitem.Get_ItemisChecked()){ tmpitem.Get_holder().IV_Checker.setVisibility(View.VISIBLE); }
		else{ tmpitem.Get_holder().IV_Checker.setVisibility(View.INVISIBLE); }
		
		// A count of 1 shows "1 city", 5 shows "5 cities", and 0 or less hides the label.
		if(tmpitem.Get_ChildItemCount() == 1){
			tmpitem.Get_holder().Checked_Item_Count.setText(tmpitem.Get_ChildItemCount() + " city"); tmpitem.Get_holder().Checked_Item_Count.setVisibility(View.VISIBLE);
		}
		else if(tmpitem.Get_ChildItemCount() > 1){
			tmpitem.Get_holder().Checked_Item_Count.setText(tmpitem.Get_ChildItemCount() + " cities"); tmpitem.Get_holder().Checked_Item_Count.setVisibility(View.VISIBLE);
		}
		else{
			tmpitem.Get_holder().Checked_Item_Count.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * Binds locationitems to item_location rows. Each bind stores the row's holder on its item, so
	 * click handlers can change that row's views directly.
	 */
	public class LOCATIONS_ADAPTER extends ArrayAdapter<LOCATION_ITEM>
    {
        public LOCATIONS_ADAPTER()
        {
            super(Singleton.getAppContext(), R.layout.item_location, locationitems);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
        	try{
        		final LOCATION_ITEM CurrentItem = locationitems.get(position);
        		
        		final LOCATION_ItemHolder holder;
        		//load items view
        		if(convertView == null){
        			Log.d(TAG, "new view item creation");
        			convertView = ((LayoutInflater)Singleton.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_location, parent, false);
        			holder = new LOCATION_ItemHolder();
					holder.Location_Name = (TextView)convertView.findViewById(R.id.Location_Name);
					holder.LL_ITEM_VIEW = (LinearLayout)convertView.findViewById(R.id.LL_ITEM_VIEW);
					holder.IV_SELECTEDITEM = (ImageView)convertView.findViewById(R.id.IV_SELECTEDITEM);
					holder.IV_Checker = (ImageView)convertView.findViewById(R.id.IV_Checker);
					holder.Checked_Item_Count = (TextView)convertView.findViewById(R.id.Checked_Item_Count);
        			
        			convertView.setTag(holder);
        		}
        		else{
        			Log.d(TAG, "load stored view");
        			holder=(LOCATION_ItemHolder) convertView.getTag();
        		}
        		
        		// TOTALVIEW is set on every bind because a recycled holder may come from another
        		// position.
        		holder.TOTALVIEW = convertView;
        		CurrentItem.Set_holder(holder);
        		
        		//Setting countries, name item (clickable)
        		String name = CurrentItem.Get_item_name();
        		if(CurrentItem.WHICHLEVEL == LOCATIONLEVEL.CITY){
        			// Capitalises the first letter in the US locale and trims the rest, e.g.
        			// "portland " becomes "Portland". An empty name throws, and the catch below
        			// returns the view as it stood.
        			name = name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1).trim();
        			holder.Location_Name.setText(name);
        		}
        		else{ holder.Location_Name.setText(CurrentItem.Get_item_name());}
                // A new listener is set on each bind so the click acts on the item now shown in
                // this recycled view. After SetTheItem, the clear button is refreshed from the
                // database.
                holder.LL_ITEM_VIEW.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) { 
                	initload = true;
                	Log.d(TAG, "item click type  " + CurrentItem.Get_item_name());
                	SetTheItem(CurrentItem);
                	CheckIfPreferencesHasSavedCities();
                }});
                //if item clicked change shading
                setItemAnimation(CurrentItem);
        	}catch(Exception e){ Log.d(TAG, "User scrolled immediatly after press event"); }
            return convertView;
        }
        
    }

	/**
	 * One list row. Its level is changed in place when the row is locked or unlocked, and holder
	 * points at the view last bound to it.
	 */
	public static class LOCATION_ITEM {
		private LOCATIONLEVEL WHICHLEVEL;
		private boolean hasItem_Animated = false;
		private LOCATION_ItemHolder holder = null; //This holds a reference to the view at its position
		private String item_name;
		private boolean ItemisChecked = false;
		
		
		//Sql Variables
		private int SQLLocationID, SQLWebsiteID;
		private int ChildItemCount;
		
		public LOCATION_ITEM(LOCATIONLEVEL tmplevel, String item_name, boolean item_animated, int tmpSQLLocationID, int tmpSQLWebsiteID, int ChildItemCount){
			this.WHICHLEVEL = tmplevel;
			this.item_name = item_name;
			this.hasItem_Animated = item_animated;
			this.SQLLocationID = tmpSQLLocationID;
			this.SQLWebsiteID = tmpSQLWebsiteID;
			this.ChildItemCount = ChildItemCount;
			
		}
		
		//Get Use
		public LOCATIONLEVEL Get_WHICHLEVEL(){
			return WHICHLEVEL;
		}
		public String Get_item_name(){
			return item_name;
		}
		public boolean Get_hasItem_Animated(){
			return hasItem_Animated;
		}
		public LOCATION_ItemHolder Get_holder(){
			return holder;
		}
		public boolean Get_ItemisChecked(){
			return ItemisChecked;
		}
		public int Get_SQLLocationID(){
			return SQLLocationID;
		}
		public int Get_SQLWebsiteID(){
			return SQLWebsiteID;
		}
		public int Get_ChildItemCount(){
			return ChildItemCount;
		}
		
		//Set Use
		public void Set_WHICHLEVEL(LOCATIONLEVEL tmplevel){
			this.WHICHLEVEL = tmplevel;
		}
		public void Set_item_name(String item_name){
			this.item_name = item_name;
		}
		public void Set_hasItem_Animated(boolean item_animated){
			this.hasItem_Animated = item_animated;
		}
		public void Set_holder(LOCATION_ItemHolder tmpholder){
			this.holder = tmpholder;
		}
		public void Set_ItemisChecked(boolean ItemisChecked){
			this.ItemisChecked = ItemisChecked;
		}
		public void Set_SQLLocationID(int tmpSQLLocationID){
			this.SQLLocationID = tmpSQLLocationID;
		}
		public void Set_SQLWebsiteID(int tmpSQLWebsiteID){
			this.SQLWebsiteID = tmpSQLWebsiteID;
		}
		public void Set_ChildItemCount(int ChildItemCount){
			this.ChildItemCount = ChildItemCount;
		}
	}
	
	
	/**
	 * Views of one list row, kept in the row view's tag so a recycled view skips the lookups.
	 */
	public class LOCATION_ItemHolder{
		public View TOTALVIEW; //the view itself
		
		public LinearLayout LL_ITEM_VIEW;
		public TextView Location_Name;
		public ImageView IV_SELECTEDITEM;
		public ImageView IV_Checker;
		public TextView Checked_Item_Count;
	}

	
}
