/*
 * Shows a dimmed dialog whose header and two tappable lines come from Singleton.NEW_APP_DETAILS.
 * When one of the lines is tapped, the dialog reports it to the target fragment through
 * onActivityResult and then dismisses itself.
 */
package com.ralnovia.craigslistcheckerv2;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class DialogNewApp extends DialogFragment implements View.OnClickListener {
    /**
     * The target fragment tells the two choices apart by these request codes, and both choices
     * share the result code DIALOG_NEW_APP_RESULT_CODE.
     */
    public static final int DIALOG_NEW_APP = 7655;
    public static final int DIALOG_NEW_APP_RESULT_CODE = 7654;
    public static final int DIALOG_SHARE_LINK = 7656;
    private static final String TAG = DialogNewApp.class.getSimpleName();
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog d = new Dialog(Singleton.getMainActivity(), R.style.MyCustomTheme);
        View v = LayoutInflater.from(Singleton.getAppContext()).inflate(R.layout.dialog_new_app, null, false);
        d.setCanceledOnTouchOutside(true);
        d.setContentView(v);
        d.show();
        TextView tvNewApp = (TextView)v.findViewById(R.id.tvNewApp);
        TextView tvShareLink = (TextView)v.findViewById(R.id.tvShareLink);
        TextView tvHeader = (TextView)v.findViewById(R.id.tvHeader);
        
        // NEW_APP_DETAILS must hold at least three entries: index 0 is the header, 1 the new-app
        // line and 2 the share line.
        tvNewApp.setText(Singleton.NEW_APP_DETAILS[1]);
        tvNewApp.setOnClickListener(this);
        tvShareLink.setText(Singleton.NEW_APP_DETAILS[2]);
        tvShareLink.setOnClickListener(this);
        tvHeader.setText(Singleton.NEW_APP_DETAILS[0]);
        return d;
    }
    
    @Override
    public void onStart(){
        super.onStart();
        Window w = getDialog().getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // Runs in onStart, once getDialog() has a window, and dims whatever is behind it to 80
        // percent.
        lp.dimAmount = 0.80f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        w.setAttributes(lp);
        
    }
    
    @Override
    public void onClick(View v){
        switch(v.getId()){
        case R.id.tvNewApp:
            Log.d(TAG, "tvOk tvNewApp");
            // Whoever showed this dialog must have set a target fragment, or this call fails with
            // a NullPointerException.
            getTargetFragment().onActivityResult(DIALOG_NEW_APP, DIALOG_NEW_APP_RESULT_CODE, null);
            dismiss();
            break;
        case R.id.tvShareLink:
            getTargetFragment().onActivityResult(DIALOG_SHARE_LINK, DIALOG_NEW_APP_RESULT_CODE, null);
            Log.d(TAG, "tvShareLink clicked");
            dismiss();
            break;
        default:
            //do nothing
        }
    }
}
