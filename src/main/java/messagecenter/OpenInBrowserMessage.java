package messagecenter;

/**
 * Asks for a browser open by id.
 */
public class OpenInBrowserMessage<T> extends Message {
    public final int id;
    // Message Constructor
    public OpenInBrowserMessage(int id) {
        this.id = id;
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
}
