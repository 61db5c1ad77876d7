package com.ralnovia.craigslistcheckerv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Asks for a rating. The rate choice reports to the target fragment with the paired codes, the
 * other choice only dismisses.
 */
public class DialogRate extends DialogFragment {
    /**
     * This pair reaches the target fragment's onActivityResult as request code and result code.
     */
    public static final int DIALOG_RATE = 2334;
    public static final int DIALOG_RATE_RESULT_CODE = 2333;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The target fragment must be set before showing, since the rate choice calls it directly.
        // "Later" has a null listener and only dismisses.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.rate)
                .setPositiveButton("Rate", (dialog, which) ->
                        getTargetFragment().onActivityResult(DIALOG_RATE, DIALOG_RATE_RESULT_CODE, null))
                .setNegativeButton("Later", null)
                .create();
    }
}
