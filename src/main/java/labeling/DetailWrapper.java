/*
 * Holds a final reference to a Detail; send unwraps the report payload through it.
 */
package labeling;

public class DetailWrapper {
    public final Detail detail;

    public DetailWrapper(Detail detail) {
        this.detail = detail;
    }
}
