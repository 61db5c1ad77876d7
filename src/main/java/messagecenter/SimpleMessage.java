package messagecenter;

/**
 * Carries only an id.
 */
public class SimpleMessage<T> extends Message {
    public final int id;
    // Message Constructor
    public SimpleMessage(int id) {
        this.id = id;
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
}
