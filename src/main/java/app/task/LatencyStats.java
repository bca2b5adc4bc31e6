/*
 * A mutable holder whose six fields MetricsRecorder.send prints in the order mean, max, p75,
 * median, p25, min.
 */
package app.task;

/** The latency figures of one aggregate key, in milliseconds. */
public class LatencyStats {
    public long mean;
    public long max;
    public long p75;
    public long median;
    public long p25;
    public long min;
}
