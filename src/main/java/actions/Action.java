/*
 * An immutable message: an integer type with an untyped payload, handed to Dispatcher.post and
 * read by the consumer.
 */
package actions;

public class Action {
    public final int type;
    public final Object payload;

    public Action(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }
}
