/*
 * An immutable status code; the test expects 4 after kind 5 runs.
 */
package results;

/** A call's status code. */
public class StatusResult {
    public final int statusCode;

    public StatusResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
