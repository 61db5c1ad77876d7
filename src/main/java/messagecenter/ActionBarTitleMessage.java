package messagecenter;

/**
 * Carries an id and a result count. The count defaults to 0.
 */
public class ActionBarTitleMessage<T> extends Message {
    public final int id;
    public int results;
    // Message Constructor
    public ActionBarTitleMessage(int id, int results) {
        this.id = id;
        this.results = results;
    }
    // Message Constructor when no data is in message.
    public ActionBarTitleMessage(int id) {
        this.id = id;
        this.results = 0;
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
}
