package messagecenter;

/**
 * Signals a post change by id.
 */
public class ChangePostMessage<T> extends Message {
    public final int id;
    // Message Constructor
    public ChangePostMessage(int id) {
        this.id = id;
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
}
