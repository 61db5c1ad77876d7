/*
 * Shows the saved message templates in a list and sends the user either to the editor or away from
 * the panel. Each time the view is built, the shared Singleton.GlobalTemplates list is copied into
 * Singleton.AdapterTemplates, which backs TemplateAdapter, and each ItemTemplate draws its own
 * row. Adding a template appends a blank ItemTemplate to GlobalTemplates, makes it
 * Singleton.CURRENT_TEMPLATE and swaps FragmentTemplateEdit into the second subfragment container.
 * Closing the panel or a back press with id 0 swaps in FragmentDummy instead.
 */
package com.ralnovia.craigslistcheckerv2;

import adapter.ItemTemplate;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import messagecenter.AdapterMessage;
import messagecenter.BackPressRequestMessage;
import messagecenter.BaseFragment;
import messagecenter.FragmentChangeMessage;
import messagecenter.Inject;
import messagecenter.Listen;
import messagecenter.MessageCenter;

import org.json.JSONException;

public class FragmentTemplate extends BaseFragment {
    private static final String TAG = FragmentTemplate.class.getSimpleName();

    @Inject(id = android.R.id.list)
    private ListView listView;

    @Inject(id = R.id.ivClose)
    private ImageView ivClose;

    @Inject(id = R.id.tvHelp)
    private TextView tvHelp;

    @Inject(id = R.id.tvAddTemplateItem)
    private TextView tvAddTemplateItem;

    //ButtonOnClick
    @Inject(id = R.id.tvHelp)
    private void onHelpPressed() {
        hideSoftKeyboard();
        Log.d(TAG, "onHelpPressed");
        Singleton.toastMessage("Templates are default messages that you can create.  Activating a template will prepopulate your messages with the templates information.");
    }

    @Inject(id = R.id.tvAddTemplateItem)
    private void onAddTemplatePressed() {
        Log.d(TAG, "onAddTemplatePressed");
        // The new id is the list size before the append, so it equals the position the template
        // lands at: with three templates, the new one gets id 3 at index 3. The editor removes
        // templates by this id, so ids must stay equal to positions. The same object is both
        // appended and made current, so edits to CURRENT_TEMPLATE change the list entry itself.
        Singleton.CURRENT_TEMPLATE = new ItemTemplate(Singleton.GlobalTemplates.size(), "", "", "", false);
        Singleton.GlobalTemplates.add(Singleton.CURRENT_TEMPLATE);
        // The editor fills its fields from CURRENT_TEMPLATE when it builds its view, so
        // CURRENT_TEMPLATE must be set before this message is sent.
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment2, R.anim.anim_in, R.anim.anim_out, new FragmentTemplateEdit()));
    }

    @Inject(id = R.id.ivClose)
    private void onClosePressed() {
        hideSoftKeyboard();
        Log.d(TAG, "onClosePressed");
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment2, R.anim.anim_in, R.anim.anim_out, new FragmentDummy()));
    }

    /**
     * Marked consumed, so this handler takes the back press. A back press with id 0 closes the
     * template panel by swapping in the dummy fragment.
     */
    @Listen(consumed = true)
    public void onMessageReceived(BackPressRequestMessage<Integer> request) {
        if (request.id == 0) {
            MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment2, R.anim.anim_in, R.anim.anim_out, new FragmentDummy()));
        }
    }

    @Listen
    public void onMessageReceived(AdapterMessage<Integer> request) {
        // Only id 145 triggers a redraw, and other ids are ignored. The redraw shows
        // AdapterTemplates as it was copied at view creation. Templates added to or removed from
        // GlobalTemplates since then do not appear until the view is rebuilt.
        if (request.id == 145) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Created in initializeAdapter. It wraps Singleton.AdapterTemplates itself rather than a copy,
     * so changes to that list show after notifyDataSetChanged.
     */
    private TemplateAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        initializeFragment();
        // If initializeAdapter throws a JSONException, the stack trace is printed and the view is
        // returned with no adapter set on the list.
        try {
            initializeAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    private void initializeFragment() {

        ivClose.setColorFilter(Color.WHITE);
    }

    private void initializeAdapter() throws JSONException {
        // Clearing and then calling addAll refills the adapter's backing list with a fresh
        // snapshot of GlobalTemplates. Both lists hold the same ItemTemplate objects, so field
        // edits are shared between them, but later adds or removes are not.
        Singleton.AdapterTemplates.clear();
        Singleton.AdapterTemplates.addAll(Singleton.GlobalTemplates);

        // The adapter takes its row inflater from this context, so a missing context stops here
        // with a RuntimeException before any adapter is built.
        if (Singleton.getAppContext() == null) {
            throw new RuntimeException("getAppContext was null");
        }
        if (Singleton.AdapterTemplates == null) {
            throw new RuntimeException("AdapterList was null");
        }
        adapter = new TemplateAdapter(Singleton.getAppContext());

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_template;
    }

    public class TemplateAdapter extends ArrayAdapter<ItemTemplate> {

        private final LayoutInflater layoutInflater;

        public TemplateAdapter(Context context) {
            // Resource id 0 is passed because getView is overridden and never uses ArrayAdapter's
            // default row layout; every row comes from the item itself.
            super(context, 0, Singleton.AdapterTemplates);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {
            // Each item reports its own view type, so recycled rows are matched to their kind. If
            // the lookup throws ArrayIndexOutOfBoundsException, the position and list size are
            // logged and type 0 is used.
            try {
                return getItem(position).getViewType();
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.d(TAG, "array index out of bounds" + "\n" +
                        "Position: " + position + "   Size: " + Singleton.AdapterTemplates.size());
                return 0;
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The item builds or refills its own row from its position, the shared inflater and
            // the recycled view, which ListView passes as null when it has none to reuse.
            return getItem(i).getView(i, layoutInflater, view, viewGroup);
        }
    }
}
