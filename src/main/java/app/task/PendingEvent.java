/*
 * Pairs a report with an int of flags; ReportTask carries it to the recorder, whose send reads
 * only report.payload.
 */
package app.task;

/** A report waiting to be sent, with its flags. */
public class PendingEvent {
    public final Report report;
    public final int flags;

    public PendingEvent(Report report, int flags) {
        this.report = report;
        this.flags = flags;
    }

    /**
     * The byte argument only selects this overload; the fields are set exactly as by the
     * two-argument form.
     */
    public PendingEvent(Report report, int flags, byte unused) {
        this(report, flags);
    }
}
