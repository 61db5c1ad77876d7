/*
 * Edits the template held in Singleton.CURRENT_TEMPLATE, which must be set before this fragment
 * builds its view because the fields are filled from it there. An empty name marks a new template
 * and labels the buttons Create and Cancel; otherwise they read Save and Remove, and the remove
 * button's label later decides whether a back press discards the template. Submitting checks the
 * title and body, writes the fields back, marks this template selected and deselects the rest.
 * Removing deletes the template from Singleton.GlobalTemplates and renumbers the ids. Each way out
 * swaps FragmentTemplate back into the second subfragment container, and that fragment recopies
 * the list when it builds its view.
 */
package com.ralnovia.craigslistcheckerv2;

import adapter.ItemTemplate;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import messagecenter.BackPressRequestMessage;
import messagecenter.BaseFragment;
import messagecenter.FragmentChangeMessage;
import messagecenter.Inject;
import messagecenter.Listen;
import messagecenter.MessageCenter;

public class FragmentTemplateEdit extends BaseFragment {
    private static final String TAG = FragmentTemplateEdit.class.getSimpleName();

    @Inject(id = R.id.rlTemplateEdit)
    private View rlTemplateEdit;

    @Inject(id = R.id.etTitle)
    private EditText etTitle;

    @Inject(id = R.id.etSubject)
    private EditText etSubject;

    @Inject(id = R.id.etDescription)
    private EditText etDescription;

    //===== Button clicks =====
    @Inject(id = R.id.rlTemplateEdit)
    private void onTemplateEditPressed() {
        // Tapping the background only dismisses the keyboard; nothing is saved.
        hideSoftKeyboard();
        Log.d(TAG, "onTemplateEditPressed");
    }

    @Inject(id = R.id.tvSubmit)
    private void onSubmitPressed() {
        hideSoftKeyboard();
        Log.d(TAG, "onSubmitPressed");
        submitTemplate();
    }

    @Inject(id = R.id.tvRemove)
    private void onRemovePressed() {
        hideSoftKeyboard();
        Log.d(TAG, "onRemovePressed");
        // The current template's id is used as the entry to remove, which works because ids match
        // list positions. The loop then renumbers the remaining templates: with ids 0,1,2,3 and id
        // 1 removed, the old 0,2,3 become 0,1,2. This keeps the next add's size-based id unique.
        if (!Singleton.GlobalTemplates.isEmpty()) {
            Singleton.GlobalTemplates.remove(Singleton.CURRENT_TEMPLATE.getId());
        }
        for (int i = 0; i < Singleton.GlobalTemplates.size(); i++) {
            Singleton.GlobalTemplates.get(i).setId(i);
        }
        // The removed template is no longer in the list, so the current reference is dropped. It
        // must be set again before the editor opens.
        Singleton.CURRENT_TEMPLATE = null;
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment2, R.anim.anim_in, R.anim.anim_out, new FragmentTemplate()));
    }

    @Listen(consumed = true)
    public void onMessageReceived(BackPressRequestMessage<Integer> request) {
        if (request.id == 0) {
            // A Cancel label means this is a new blank template appended by the list's add button,
            // so backing out deletes it the same way the remove button does. An existing template,
            // labelled Remove, is kept unchanged. The check depends on the exact text set in
            // initializeFragment.
            if (tvRemove.getText().toString().contentEquals("Cancel")) {
                if (!Singleton.GlobalTemplates.isEmpty()) {
                    Singleton.GlobalTemplates.remove(Singleton.CURRENT_TEMPLATE.getId());
                }
                for (int i = 0; i < Singleton.GlobalTemplates.size(); i++) {
                    Singleton.GlobalTemplates.get(i).setId(i);
                }
                Singleton.CURRENT_TEMPLATE = null;
            }
            // Either way the list fragment comes back. It recopies GlobalTemplates when it builds
            // its view, so a removal shows there.
            MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment2, R.anim.anim_in, R.anim.anim_out, new FragmentTemplate()));
        }
    }

    @Inject(id = R.id.tvSubmit)
    private TextView tvSubmit;

    /**
     * Its label is set from the template's state and read again on back press, so it also serves
     * as the flag for a new or an existing template.
     */
    @Inject(id = R.id.tvRemove)
    private TextView tvRemove;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        initializeFragment();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard as the view goes away, whichever handler swapped this fragment out.
        hideSoftKeyboard();
        super.onDestroyView();
    }

    private void initializeFragment() {

        etTitle.setText(Singleton.CURRENT_TEMPLATE.getName());
        etSubject.setText(Singleton.CURRENT_TEMPLATE.getSubject());
        etDescription.setText(Singleton.CURRENT_TEMPLATE.getBody());

        // An empty name marks a template just created by the list's add button, which gives new
        // templates an empty name.
        if (Singleton.CURRENT_TEMPLATE.getName().length() < 1) {
            tvSubmit.setText("Create");
            tvRemove.setText("Cancel");
        }
        else {
            tvSubmit.setText("Save");
            tvRemove.setText("Remove");
        }
    }

    private void submitTemplate() {
        String tempTitle = etTitle.getText().toString();
        String tempSubject = etSubject.getText().toString();
        String tempBody = etDescription.getText().toString();

        // Titles and bodies under 3 characters are rejected with a toast, and the screen stays
        // open with the template untouched; a title of exactly 3 characters passes. The subject is
        // not checked and may be empty.
        if (tempTitle.length() < 3) {
            Singleton.toastMessage("Please enter a title with more than 3 characters.");
            return;
        }

        if (tempBody.length() < 3) {
            Singleton.toastMessage("Please enter a body with more than 3 characters.");
            return;
        }

        // The fields are written to the current template before the loop, so the matching list
        // entry is updated from the finished values.
        Singleton.CURRENT_TEMPLATE.setName(tempTitle);
        Singleton.CURRENT_TEMPLATE.setSubject(tempSubject);
        Singleton.CURRENT_TEMPLATE.setBody(tempBody);
        Singleton.CURRENT_TEMPLATE.setSelected(true);

        // The entry whose id matches is passed the current template through updateObject; for a
        // new template that entry is the same object. Every other template in the list is set
        // unselected, so no other entry keeps a selection from earlier.
        for(ItemTemplate temp : Singleton.GlobalTemplates){
            if(temp.getId()==Singleton.CURRENT_TEMPLATE.getId())
                temp.updateObject(Singleton.CURRENT_TEMPLATE);
            else {
                temp.setSelected(false);
            }
        }

        // Returning to the list rebuilds its adapter from GlobalTemplates, so the saved fields and
        // the new selection show there.
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment2, R.anim.anim_in, R.anim.anim_out, new FragmentTemplate()));
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_template_editor;
    }
}
