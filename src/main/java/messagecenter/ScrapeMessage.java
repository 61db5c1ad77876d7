package messagecenter;

/**
 * Triggers a scrape by id.
 */
public class ScrapeMessage<T> extends Message {
    public final int id;
    // Message Constructor
    public ScrapeMessage(int id) {
        this.id = id;
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
}
