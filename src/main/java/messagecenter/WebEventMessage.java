/*
 * Carries an id and a valid flag. respond sends a ResponseMessage, so every ResponseMessage
 * listener receives it whatever the generic type.
 */
package messagecenter;

public class WebEventMessage<T> extends Message {
    public final int id;
    public final boolean valid;

    public WebEventMessage(int id, boolean valid) {
        this.id = id;
        this.valid = valid;
    }

    public void respond(T object) {
        MessageCenter.send(new ResponseMessage<>(object));
    }

    @Override
    public String getMessageDescription() {
        return "";
    }
}
