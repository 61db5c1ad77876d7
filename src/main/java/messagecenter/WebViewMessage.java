package messagecenter;

/**
 * Carries a web view event id.
 */
public class WebViewMessage<T> extends Message{
    public final int id;
    // Message Constructor
    public WebViewMessage(int id){
        this.id = id;
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
}
