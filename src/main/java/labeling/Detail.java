/*
 * Mutable; send reads count and summary.stats, and key is never printed.
 */
package labeling;

/** One key's report: how many samples, and their figures. */
public class Detail {
    public int count;
    public Key key;
    public Summary summary;
}
