package messagecenter;

/**
 * Requests an ad load by id.
 */
public class LoadAdMessage<T> extends Message{
    public final int id;
    // Message Constructor
    public LoadAdMessage(int id) {
        this.id = id;
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
}
