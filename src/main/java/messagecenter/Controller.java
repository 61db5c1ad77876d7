package messagecenter;

import android.view.View;

/**
 * Implemented by anything that registers with MessageCenter or is passed to Injector.
 */
public interface Controller {
    /**
     * @return the view this controller controls
     */
    View getView();

}
