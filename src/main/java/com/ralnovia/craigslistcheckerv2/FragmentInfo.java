/*
 * The information screen sends two action-bar messages through MessageCenter when its view is
 * created. On a back press with id 0 it replaces the main container with a new FragmentHome using
 * fade animations.
 */
package com.ralnovia.craigslistcheckerv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import messagecenter.ActionBarMessage;
import messagecenter.ActionBarTitleMessage;
import messagecenter.BackPressRequestMessage;
import messagecenter.BaseFragment;
import messagecenter.FragmentChangeMessage;
import messagecenter.Listen;
import messagecenter.MessageCenter;

public class FragmentInfo extends BaseFragment {
    private final String TAG = getClass().getSimpleName();

    @Override
    public int getLayout() {
        return R.layout.fragment_info;
    }

    /** Overridden Methods */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Action-bar ids 0 and 5 are sent before initializeFragment, which has an empty body.
        MessageCenter.send(new ActionBarMessage<Integer>(0));
        MessageCenter.send(new ActionBarTitleMessage<Integer>(5));
        initializeFragment();
        return view;
    }

    @Override
    public void onDestroyView() {
        hideSoftKeyboard();
        super.onDestroyView();
    }


    /** Listener Methods */

    @Listen(consumed = true)
    public void onMessageReceived(BackPressRequestMessage<Integer> request) {
        // Consumed back press: only id 0 returns to a fresh FragmentHome, and other ids are
        // ignored.
        if (request.id == 0) {
            MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, R.anim.fade_in, R.anim.fade_out, new FragmentHome()));
        }
    }

    /** Utility Methods */

    private void initializeFragment() {

    }
}
