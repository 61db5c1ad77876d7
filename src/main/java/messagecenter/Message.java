/*
 * Base of every type MessageCenter delivers. Listeners are matched on the exact runtime class, not
 * on its subclasses.
 */
package messagecenter;

public abstract class Message {

    public abstract String getMessageDescription();

    @Override
    public String toString() {
        return String.format("Message{ %s, '%s' }",
                this.getClass().getSimpleName(),
                getMessageDescription()
        );
    }

}
