/*
 * keySet starts null, and this class never assigns it.
 */
package labeling;

public class AggregateBase {
    /** The keys' view, made when first needed. */
    public KeySetView keySet;
}
