/*
 * Both fields are untyped and mutable; MetricsRecorder.send expects the payload to be a
 * DetailWrapper.
 */
package app.task;

/** A telemetry report: its type and payload. */
public class Report {
    public Object type;
    public Object payload;
}
