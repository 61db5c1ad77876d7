/*
 * Keeps one shared progress dialog on the main activity: updating shows a new dialog when none is
 * showing and sets its message, and dismissing closes the dialog and forgets it.
 */
package helper;

import android.app.ProgressDialog;

import com.ralnovia.craigslistcheckerv2.Singleton;

/**
 * One progress dialog over the main activity, created when none shows.
 */
public class DialogProgress {

    private static ProgressDialog dialog;

    public static void updateProgressDialog(final String message) {
        // Posted to the UI thread, so worker threads may call this.
        Singleton.getMainActivity().runOnUiThread(() -> {
            if (dialog == null || !dialog.isShowing()) {
                dialog = new ProgressDialog(Singleton.getMainActivity());
                dialog.show();
            }
            dialog.setMessage(message);
        });
    }

    public static void dismissProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared in every case, so the next update builds a fresh dialog.
        dialog = null;
    }
}
