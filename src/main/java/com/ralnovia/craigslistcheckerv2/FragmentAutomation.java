/*
 * Lists the saved automated searches held in Singleton.AutomatedItems and lets the user start or
 * pause, edit, remove or view the results of each one, or create a new one. Each row action
 * updates Singleton and then calls updateAdapter, which redraws the list, switches the empty view,
 * stops MainService when nothing is left and sets how the list shares touches with its parent.
 * Creating and editing both open FragmentAutomationItem through MessageCenter after setting
 * Singleton.currentPrefName and Singleton.itemRunning, and that screen reads itemRunning to tell a
 * new item (null) from an edit.
 */
package com.ralnovia.craigslistcheckerv2;

import adapter.ItemRunning;
import adapter.ItemRunningHolder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import messagecenter.ActionBarMessage;
import messagecenter.ActionBarTitleMessage;
import messagecenter.BackPressRequestMessage;
import messagecenter.BaseFragment;
import messagecenter.FragmentChangeMessage;
import messagecenter.Inject;
import messagecenter.Listen;
import messagecenter.MessageCenter;

import service.MainService;

public class FragmentAutomation extends BaseFragment {

	private final String TAG = this.getClass().getSimpleName();
	private AutomationAdapter adapter;
	private ListView listview;

	@Inject(id=android.R.id.empty)
	private View emptyView;
	
	@Inject(id=R.id.tvEmptyText)
	private TextView tvEmptyText;
	
	@Listen(consumed = true)
	public void onMessageReceived(BackPressRequestMessage<Integer> bpressMessage) {
		// Only back-press id 0 is handled here, and it slides back to the home fragment.
		if (bpressMessage.id == 0) {
			MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, 
					R.anim.slidein_fromleft, R.anim.slideout_to_right,
					new FragmentHome()));
		}
	}
	
	@Inject(id=R.id.ibNewAutomation)
	private void onNewAutomationPressed(){
		Log.d(TAG, "NewAutomation pressed");
		// Clearing itemRunning makes the next screen create a new item instead of editing one.
		Singleton.itemRunning = null;
		if (!Singleton.AutomatedItems.isEmpty()){
			// A new pref name is the last item's name plus one, so every pref name must parse as a
			// decimal integer. For example, a last name of "3" gives "4", and an empty list starts
			// at "0".
			String lastItem = Singleton.AutomatedItems.get(Singleton.AutomatedItems.size() -1).getPrefName();
			int i = Integer.parseInt(lastItem) + 1;
			String newname = String.valueOf(i);
			Singleton.currentPrefName = newname;
		}else{
			Singleton.currentPrefName = "0";
		}
		MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, 
				R.anim.slidein_fromright, R.anim.slideout_to_left,
				new FragmentAutomationItem()));
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);
		MessageCenter.send(new ActionBarMessage<Integer>(0));
    	MessageCenter.send(new ActionBarTitleMessage<Integer>(1));
        initializeFragment();
        return view;
    }

	@Override
	public void onDestroyView()
	{
		hideSoftKeyboard();
		if (listview != null ){
			// Scrolling by zero halts any fling still running before the view is torn down.
			listview.smoothScrollBy(0,0);
		}
		super.onDestroyView();
	}
   
    private void initializeFragment(){
    	ImageView ivNewAutomationLeft = (ImageView)getView().findViewById(R.id.ivNewAutomationLeft);
    	ImageView ivNewAutomationRight = (ImageView)getView().findViewById(R.id.ivNewAutomationRight);
    	ivNewAutomationLeft.setColorFilter(Color.parseColor("#783381"));
    	ivNewAutomationRight.setColorFilter(Color.parseColor("#783381"));
    	// The list is found by its tag rather than an id, and the adapter is built over
    	// Singleton.AutomatedItems.
    	listview = (ListView)getView().findViewWithTag("AUTOMATION_ADAPTER_LIST");
    	adapter = new AutomationAdapter();
    	listview.setAdapter(adapter);
        updateAdapter();
    }
   
    private void updateAdapter(){
    	// getView reads Singleton.AutomatedItems directly, so notifyDataSetChanged redraws from
    	// whatever that list holds now.
    	Singleton.setAutomatedItems(Singleton.AutomatedItems);
    	Log.d(TAG, "AutomatedItems size = " + Singleton.AutomatedItems.size());
		adapter.notifyDataSetChanged();
		// With no items, the empty view is shown and MainService is stopped because nothing is
		// left to run.
		if (Singleton.AutomatedItems.isEmpty()){
			listview.setOnTouchListener(new View.OnTouchListener(){
            	@Override
            	public boolean onTouch(View v, MotionEvent e) {
            		v.getParent().requestDisallowInterceptTouchEvent(false);
            		return false;
            	}
            });
			emptyView.setVisibility(View.VISIBLE);
			Singleton.getAppContext().stopService(new Intent(Singleton.getAppContext(), MainService.class));
		}else if(Singleton.AutomatedItems.size() <=4){
			listview.setOnTouchListener(new View.OnTouchListener(){
            	@Override
            	public boolean onTouch(View v, MotionEvent e) {
            		v.getParent().requestDisallowInterceptTouchEvent(false);
            		return false;
            	}
        	});
			emptyView.setVisibility(View.GONE);
		}else{
			listview.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
			emptyView.setVisibility(View.GONE);
		}
    }//end updateAdapter
    
    /**
     * Row adapter over Singleton.AutomatedItems. Rows use the item_running layout and keep an
     * ItemRunningHolder in the view tag, so recycled rows skip the findViewById lookups.
     */
    public class AutomationAdapter extends ArrayAdapter<ItemRunning>{
    	public AutomationAdapter(){
    		super(Singleton.getAppContext(),R.layout.item_location, Singleton.AutomatedItems);
    	}
    	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 View view = convertView;
			 ItemRunningHolder holder = null;
			 final ItemRunning item = Singleton.AutomatedItems.get(position);
			 
			 if (view == null) {
			     LayoutInflater inflater = (LayoutInflater) Singleton.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			     view = inflater.inflate(R.layout.item_running, parent, false);
			     holder = new ItemRunningHolder();
			     holder.tvTitle = (TextView)view.findViewById(R.id.tvTitle);
			     holder.ivEdit = (ImageView)view.findViewById(R.id.ivEdit);
			     holder.ivRunning = (ImageView)view.findViewById(R.id.ivRunning);
			     holder.ivRemove = (ImageView)view.findViewById(R.id.ivRemove);
			     holder.ivSee = (ImageView)view.findViewById(R.id.ivSee);
			     holder.rlRunningItem = view.findViewById(R.id.rlRunningItem);
			     view.setTag(holder);
			 } else {
			     holder = (ItemRunningHolder)view.getTag();
			 }
			 Log.d(TAG, "adding item");
			 holder.tvTitle.setText(item.getDisplayName());
			 holder.ivEdit.setColorFilter(Color.parseColor("#783381"));
			 holder.ivRemove.setColorFilter(Color.parseColor("#783381"));
			 holder.ivSee.setColorFilter(Color.parseColor("#783381"));
			 if (item.isRunning()){
				 setAnimation(true, holder.ivRunning);
			 }else{
				 setAnimation(false, holder.ivRunning);
			 }
			 holder.ivRunning.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.d(TAG, "ivRunning clicked");
					// Flips the running flag, stores the item through Singleton.setAutoItemRunning
					// and redraws, so the icon and touch mode follow the new state.
					item.setRunning(!item.isRunning());
					Singleton.setAutoItemRunning(item);
					updateAdapter();
				}
			 });
			 holder.ivRemove.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Log.d(TAG, "ivRemove clicked");
					// Removes the item by pref name. If this was the last item, updateAdapter then
					// shows the empty view and stops the service.
					Singleton.removeAutomatedItem(item.getPrefName());
					updateAdapter();
				}
			 });
			 holder.ivEdit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Log.d(TAG, "ivEdit clicked");
					// Setting itemRunning to this item makes FragmentAutomationItem open in edit
					// mode with its name and timer filled in.
					Singleton.currentPrefName = item.getPrefName();
					Singleton.itemRunning = item;
					MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, 
							R.anim.slidein_fromright, R.anim.slideout_to_left,
							new FragmentAutomationItem()));
				}
			 });
			 holder.ivSee.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Log.d(TAG, "ivSee clicked");
					Singleton.PAST_FRAGMENT = 1;
					Singleton.loadAutomatedResults(item.getPrefName(), item.getDisplayName());
				}
			 });
			 return view;
		}	
		
		/**
		 * When on, sets the animation drawable with a green tint and starts it in a posted
		 * Runnable, after the view has taken the new drawable. If that drawable is not an
		 * AnimationDrawable, the still running0 frame is shown instead. When off, shows running0
		 * tinted red.
		 */
		private void setAnimation(boolean On, final ImageView iv ) {
			if (On){
				iv.setImageResource(R.drawable.running_animation);
				iv.setColorFilter(Color.parseColor("#5e9732"));
				iv.post(new Runnable() {
		            @Override
		            public void run() {
		            	try{
		            		((AnimationDrawable) iv.getDrawable()).start();
		            	}catch(ClassCastException e){
		            		iv.setImageResource(R.drawable.running0 );
		            	}
		            }
		        });
			}else{
				iv.setImageResource(R.drawable.running0 );
				iv.setColorFilter(Color.rgb(255, 0, 0));
			}
	    }
    }//end Adapter class

	@Override
	public int getLayout() {
		return R.layout.fragment_automation;
	}
}
