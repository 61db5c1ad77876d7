package messagecenter;

/**
 * Sets the action bar's mode by id; the search figures default to 0.
 */
public class ActionBarMessage<T> extends Message {
    public final int id;
    public final int max;
    public final int progress;
    public final int results;
    // Message Constructor
    public ActionBarMessage(int id, int max, int progress, int results) {
        this.id = id;
        this.max = max;
        this.progress = progress;
        this.results = results;
    }
    // Message Constructor when no data is in message.
    public ActionBarMessage(int id) {
        // A mode change with no figures. For id 3 a max of 0 hides the search figures.
        this(id, 0, 0, 0);
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
}
