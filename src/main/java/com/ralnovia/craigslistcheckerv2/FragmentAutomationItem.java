/*
 * Form for creating or editing one automated search, keyed by a pref name copied from
 * Singleton.currentPrefName when the view is built. Location, category and search settings open in
 * sub-fragments after Singleton.currentPrefName is set back to this item's name. The form reloads
 * its labels and keywords from the database when it is created and whenever a SimpleMessage with
 * id 112 arrives. Finish validates the form, then on a worker thread saves the keywords, adds or
 * edits the item in Singleton depending on whether Singleton.itemRunning is null, and returns to
 * FragmentAutomation. Every database access polls every 50 ms until the database opens, and closes
 * it afterwards.
 */
package com.ralnovia.craigslistcheckerv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import helper.SavedPrefs;
import helper.SqlDatabase;

import java.util.Locale;

import messagecenter.ActionBarMessage;
import messagecenter.BackPressRequestMessage;
import messagecenter.BaseFragment;
import messagecenter.FragmentChangeMessage;
import messagecenter.Inject;
import messagecenter.Listen;
import messagecenter.MessageCenter;
import messagecenter.SimpleMessage;

public class FragmentAutomationItem extends BaseFragment {

	private static final String TAG = FragmentAutomationItem.class.getSimpleName();

	/**
	 * Chosen timer label, which stays null until the user picks one or an edited item supplies
	 * one.
	 */
	private String TIMER = null;
	/**
	 * Static, so it outlives this instance, and it is overwritten from Singleton.currentPrefName
	 * each time the view is built.
	 */
	private static String CurrentPrefName;
	
	@Inject(id=R.id.ivTimer)
	private ImageView ivTimer;
	
	@Inject(id=R.id.ivLocation)
	private ImageView ivLocation;
	
	@Inject(id=R.id.ivCategory)
	private ImageView ivCategory;
	
	@Inject(id=R.id.ivFinish)
	private ImageView ivFinish;
	
	@Inject(id=R.id.ivSearchSettings)
	private ImageView ivSearchSettings;
	
	@Inject(id=R.id.etName)
	private EditText etName;
	
	@Inject(id=R.id.etKeywords)
	private EditText etKeywords;
	
	@Inject(id=R.id.tvTimer)
	private TextView tvTimer;
	
	@Inject(id=R.id.tvLocationRight)
	private TextView tvLocationRight;
	
	@Inject(id=R.id.tvCategoryRight)
	private TextView tvCategoryRight;
	
	@Inject(id=R.id.rlTimer)
	private View rlTimer;
	
	@Inject(id=R.id.rlSearchSettings)
	private View rlSearchSettings;
	
	@Inject(id=R.id.rlFinish)
	private View rlFinish;
	
	@Inject(id=R.id.llSearch)
	private View llSearch;
	
	@Inject(id=R.id.rlCategory)
	private View rlCategory;
	
	@Inject(id=R.id.rlLocation)
	private View rlLocation;

	@Inject(id=R.id.ibTimer)
	private void onTimerPressed(){
    	hideSoftKeyboard();
		startTimerArray();
    }
	
	@Inject(id=R.id.ibCategory)
	private void onCategoryPressed(){
		hideSoftKeyboard();
    	// Sub-screens get this item through Singleton.currentPrefName, so it is set again from the
    	// saved copy before each one opens.
    	Singleton.currentPrefName = CurrentPrefName;
		MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment, 
		R.anim.slidein_frombottom, R.anim.anim_out,
		new FragmentCategory()));
    }
	
	@Inject(id=R.id.ibLocation)
	private void onLocationPressed(){
		hideSoftKeyboard();
		Singleton.currentPrefName = CurrentPrefName;
		MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment, 
		R.anim.slidein_frombottom, R.anim.anim_out,
		new FragmentLocation()));
    }
	
	@Inject(id=R.id.ibSearchSettings)
	private void onSearchSettingsPressed(){
		hideSoftKeyboard();
		// Search settings stay closed while the category label still shows its placeholder.
		if (tvCategoryRight.getText().toString().contentEquals("Select Category")){
			Toast.makeText(Singleton.getAppContext(), "Select Category.", Toast.LENGTH_SHORT).show();
		}else{
			Singleton.currentPrefName = CurrentPrefName;
			MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment, 
			R.anim.slidein_frombottom, R.anim.anim_out,
			new FragmentSearchSettings()));
		}
    }
	
	@Inject(id=R.id.ibFinish)
	private void onFinishPressed(){
		hideSoftKeyboard();
		final String displayName = etName.getText().toString().trim();
		// Keywords are stored with spaces turned into '+', so "red bike" becomes "red+bike", and
		// updateFragment reverses this when loading.
		final String searchString = etKeywords.getText().toString().trim().replace(" ", "+");
		// Checks run in this order and only the first failure is shown: empty name, a '~' in the
		// name, then the location, category and timer labels still showing their placeholder text.
		if (displayName.length()==0){
			Toast.makeText(Singleton.getAppContext(), "Enter a name for this item", Toast.LENGTH_SHORT).show();
		}else if(displayName.contains("~")){
	    	Toast.makeText(Singleton.getAppContext(), "~ is an invalid character.", Toast.LENGTH_SHORT).show();
		}else if (tvLocationRight.getText().toString().contentEquals("Select Location")){
        	Toast.makeText(Singleton.getAppContext(), "Select Location.", Toast.LENGTH_SHORT).show();
		}else if (tvCategoryRight.getText().toString().contentEquals("Select Category")){
        	Toast.makeText(Singleton.getAppContext(), "Select Category.", Toast.LENGTH_SHORT).show();
        }else if (tvTimer.getText().toString().contains("Timer")){
        	Toast.makeText(Singleton.getAppContext(), "Select a time for the automated search.", Toast.LENGTH_SHORT).show();
        }else{
        	new Thread(new Runnable() { public void run() {
	        	while (!Singleton.sqlDb.openWriteDB(TAG)) {Singleton.pause(50);}
				Singleton.sqlDb.addSearchStringToPrefs(searchString, CurrentPrefName);
				Singleton.sqlDb.close(TAG);
				// A null itemRunning means the form was opened for a new item, so the item is
				// added; otherwise the existing item under this pref name is edited. Both calls
				// pass true as the running flag.
				if (Singleton.itemRunning == null){ // newItem
					Singleton.addAutomatedItem(CurrentPrefName, displayName, true, TIMER);
				}else{
					Singleton.editAutoItem(CurrentPrefName, displayName, true, TIMER);  
				}
				Singleton.checkToStartService(true);
				MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, 
						R.anim.slidein_fromleft, R.anim.slideout_to_right,
						new FragmentAutomation()));
			}}).start();
		}
	}
	
	@Listen(consumed = true)
	public void onMessageReceived(BackPressRequestMessage<Integer> bpressMessage) {
		Log.d(TAG, "got backpress");
		if (bpressMessage.id == 0) {
			closeEvent();
		}
	}
	
	@Listen
	public void onSimpleMessageReceived(SimpleMessage<Integer> simplemessage) {
		Log.d(TAG, "got SimpleMessage");
		// Id 112 reloads the location, category and keyword fields from the database.
		if (simplemessage.id == 112) {
			updateFragment();
		} 
	}
	
	public void closeEvent(){
		// Stored entries are removed only for a new item left without finishing; an edited item
		// keeps what it had.
		if (Singleton.itemRunning == null){
			new Thread(new Runnable() { public void run() {
				while (!Singleton.sqlDb.openWriteDB(TAG)) {Singleton.pause(50);}
				Singleton.sqlDb.removePref_SavedTitle(CurrentPrefName);
				Singleton.sqlDb.close(TAG);
			}}).start();
		}
		MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, 
				R.anim.slidein_fromleft, R.anim.slideout_to_right,
				new FragmentAutomation()));
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initializeFragment();
		MessageCenter.send(new ActionBarMessage<Integer>(0));
		updateFragment();
        return view;
    }

	@Override
	public void onDestroyView()
	{
		hideSoftKeyboard();
		super.onDestroyView();
	}

	private void initializeFragment(){
		ivCategory.setColorFilter(Color.parseColor("#783381"));
    	ivLocation.setColorFilter(Color.parseColor("#783381"));
    	ivSearchSettings.setColorFilter(Color.parseColor("#783381"));
    	ivFinish.setColorFilter(Color.parseColor("#783381"));
    	ivTimer.setColorFilter(Color.parseColor("#783381"));
    	// Must run before updateFragment, which reads CurrentPrefName to query the database.
    	CurrentPrefName = Singleton.currentPrefName;
    	// When editing, the name and timer are filled in from the item. TIMER is set too, so
    	// Finish keeps the old timer if the user does not change it.
    	if (Singleton.itemRunning != null){ // from edit
			etName.setText(Singleton.itemRunning.getDisplayName());
			if (Singleton.itemRunning.getTimer() != null){
				tvTimer.setText(Singleton.itemRunning.getTimer());
				TIMER = Singleton.itemRunning.getTimer();
			}
		}
    }
    
    private void updateFragment(){
    	// Database reads happen on a worker thread, and each result is handed to the UI thread
    	// through runOnUiThread because views may only be touched there.
    	new Thread(new Runnable() { public void run() {
    		while (!Singleton.sqlDb.openReadDB(TAG)) {Singleton.pause(50);}
    		Log.d(TAG, "Checking if user has any current locations saved = " + CurrentPrefName);
    		int storeditems = Singleton.sqlDb.CheckCurrentStoredLocationsWithPassedPreferenceName(CurrentPrefName);
    		Log.d(TAG, storeditems + " stored items");
    		UpdateLocationButton(storeditems);
    		String[] keys = new String[] { SqlDatabase.CURRENT_CATEGORY, SqlDatabase.CURRENT_CATEGORY_ID, SqlDatabase.CURRENT_CATEGORY_PARENT, SqlDatabase.CURRENT_CATEGORY_PARENT_ID };
    		final String[] stringArray = Singleton.sqlDb.GetCurrentCategoryObjectsFromPrefs(keys, CurrentPrefName);
    		UpdateCategoryButton("Category", stringArray);
    		final String search = Singleton.sqlDb.getSearchStringFromPrefs(CurrentPrefName).replace("+", " ");
			Singleton.getMainActivity().runOnUiThread(new Runnable() { public void run() {
				Log.d(TAG, "keyword = " + search);
				// An empty stored search leaves the keyword field as it is.
				if (!search.contentEquals("")){
					etKeywords.setText(search);
				}
			}});
			// The values have already been read, so the database can close before the posted UI
			// updates run.
			Singleton.sqlDb.close(TAG);
    	}}).start();
    	
	}
    
    /**
     * With type "Category", sets the label to array[0], the CURRENT_CATEGORY value, or to the
     * placeholder when there is none. With type "Filter", it only checks for null and prompts for
     * a category.
     */
    private void UpdateCategoryButton(final String Type,final String[] array) {
		Singleton.getMainActivity().runOnUiThread(new Runnable() { public void run() {
			if (Type.contentEquals("Filter")){
				if (array != null){
					Log.d(TAG, "String array in update category wasn't null");
				}else{
					Toast.makeText(Singleton.getAppContext(), "Select Category.", Toast.LENGTH_SHORT).show();
				}
			}else if (Type.contentEquals("Category")) {

				if (array == null || array[0] == null){
					tvCategoryRight.setText("Select Category");
				}else{
					Log.d(TAG, "Category array size = " + array[0]);
					for (String s : array){
						Log.d(TAG, s);
					}
					tvCategoryRight.setText(array[0]);
				}
			}
		}});
	}
    
	/**
	 * One stored location shows the saved LOCATION_NAME with capitals restored, more than one
	 * shows a count such as "  3 cities", and zero shows the placeholder.
	 */
	private void UpdateLocationButton(final int storeditems) {
		Singleton.getMainActivity().runOnUiThread(new Runnable() { public void run() {
			if (storeditems == 1){
				String name = SavedPrefs.getPref(Singleton.getAppContext(), SavedPrefs.LOCATION_NAME, "Select Location");
				if (name.contentEquals("Select Location")){
					tvLocationRight.setText("Select Location");
				}else{
					// Capitalizes the first letter, the letter after " / " (which becomes "/") and
					// the letter after the first space left. For example, "san francisco / bay
					// area" becomes "San francisco/Bay area" and then "San Francisco/Bay area".
					name = name.substring(0,1).toUpperCase() + name.substring(1).trim();
					if (name.contains(" / ")){
						name = name.substring(0, name.indexOf(" / ")) + "/" + name.substring(name.indexOf(" / ") + 3, name.indexOf(" / ") + 4).toUpperCase(Locale.US) + name.substring(name.indexOf(" / ") + 4);
					}
					if (name.contains(" ")){
						name = name.substring(0, name.indexOf(" ")) + name.substring(name.indexOf(" "), name.indexOf(" ") +2).toUpperCase(Locale.US) + name.substring(name.indexOf(" ") + 2);
					}
					tvLocationRight.setText(name);
				}
			}else if (storeditems > 0) {
				tvLocationRight.setText("  " + storeditems + " cities");
			}else{
				tvLocationRight.setText("Select Location");
			}
		}});
	}
	
	private void startTimerArray(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(Singleton.getMainActivity());
    	// Picking an entry whose text contains "Cancel" leaves TIMER and the label unchanged; any
    	// other entry becomes the timer.
    	builder.setItems(Singleton.NotificationArray, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	String Timer = Singleton.NotificationArray[which];
    	    	if (!Timer.contains("Cancel")){
    	    		TIMER = Timer;
    	    		tvTimer.setText(TIMER);
    	    	}
    	    }
    	});
    	AlertDialog alertDialog = builder.create();
    	alertDialog.show();
    }

	@Override
	public int getLayout() {
		return R.layout.fragment_newautomation;
	}
}
