/*
 * Carries an int id and an ItemBasic through MessageCenter to the listeners whose Listen method
 * takes an AdapterMessage.
 */
package messagecenter;

import adapter.ItemBasic;

public class AdapterMessage<T> extends Message {
    public final int id;
    public final ItemBasic itemBasic;
    // Message Constructor
    public AdapterMessage(int id, ItemBasic itemBasic) {
        this.id = id;
        this.itemBasic = itemBasic;
    }
    // For Message class String.
    @Override
    public String getMessageDescription() {
        return "";
    }
}
