package messagecenter;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * Activity that is a Controller, so it can be injected and registered with MessageCenter.
 */
public abstract class BaseActivity extends FragmentActivity implements Controller {

    @Override
    public View getView() {
        // The content frame holding the set layout serves as this controller's view.
        return findViewById(android.R.id.content);
    }
}
