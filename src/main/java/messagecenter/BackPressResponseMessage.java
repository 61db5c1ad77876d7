/*
 * Carries the object passed to BackPressRequestMessage.respond back through MessageCenter to the
 * listeners that take this class.
 */
package messagecenter;

public class BackPressResponseMessage<T> extends Message {
    public final T object;
    public BackPressResponseMessage(T object) {
        this.object = object;
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
}
