/*
 * Gives fragments the same wiring as the main activity: on view creation it inflates the layout,
 * injects views and registers for messages. It unregisters when the view is destroyed.
 */
package messagecenter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/**
 * Inflates getLayout(), injects the fragment's views and registers it with MessageCenter while
 * its view exists. getView() returns the inflated view already inside onCreateView.
 */
public abstract class BaseFragment extends Fragment implements Controller {

    private View view;

    public abstract int getLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(getLayout(), container, false);
        Injector.inject(this);
        // Registered after injection, so any message handler finds its views filled.
        MessageCenter.register(this);
        return view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onDestroyView() {
        MessageCenter.unregister(this);
        super.onDestroyView();
    }

    protected void hideSoftKeyboard() {
        // Needs onCreateView to have run, or view is null.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
