package messagecenter;

/**
 * Its reply is delivered as a separate BackPressResponseMessage through MessageCenter.
 */
public class BackPressRequestMessage<T> extends Message {
    public final int id;
    // Message Constructor
    public BackPressRequestMessage(int id) {
        this.id = id;
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
    // Reply with a BackPressResponseMessage carrying the given object.
    public void respond(T object) {
        MessageCenter.send(new BackPressResponseMessage<>(object));
    }
}
