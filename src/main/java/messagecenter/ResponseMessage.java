/*
 * Reply object sent by NetworkMessage.respond or WebEventMessage.respond to the listeners that
 * take ResponseMessage.
 */
package messagecenter;

public class ResponseMessage<T> extends Message {
    public final T object;

    public ResponseMessage(T object) {
        this.object = object;
    }

    @Override
    public String getMessageDescription() {
        return "";
    }
}
