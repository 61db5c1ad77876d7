/*
 * A first-start notice: an alert built from the disclaimer title and text strings, with one OK
 * button.
 */
package com.ralnovia.craigslistcheckerv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shown on the first start only, see Singleton.checkToShowDisclaimer.
 */
public class DialogDisclaimer extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.disclaimer_title)
                .setMessage(R.string.disclaimer)
                .setPositiveButton("OK", null)
                .create();
    }
}
