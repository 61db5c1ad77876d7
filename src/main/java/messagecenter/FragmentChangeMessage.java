package messagecenter;

import androidx.fragment.app.Fragment;

/**
 * Asks the main activity to put a fragment into a container, with enter and exit animations.
 */
public class FragmentChangeMessage<T> extends Message {
    public final int containerId;
    public final int enterAnim;
    public final int exitAnim;
    public final Fragment fragment;
    // Message Constructor
    public FragmentChangeMessage(int containerId, int enterAnim, int exitAnim, Fragment fragment) {
        this.containerId = containerId;
        this.enterAnim = enterAnim;
        this.exitAnim = exitAnim;
        this.fragment = fragment;
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
}
