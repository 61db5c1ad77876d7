/*
 * Carries a request type id and readable status text from WebService. respond answers through
 * MessageCenter with a ResponseMessage holding the given object.
 */
package messagecenter;

public class NetworkMessage<T> extends Message {
    public final int id;
    public final String response;

    public NetworkMessage(int id, String response) {
        this.id = id;
        this.response = response;
    }

    public void respond(T object) {
        MessageCenter.send(new ResponseMessage<>(object));
    }

    @Override
    public String getMessageDescription() {
        return "";
    }
}
