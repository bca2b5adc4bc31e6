/*
 * Delivers one pending report on whatever thread runs it: run calls the recorder's send with the
 * event, its event type and the session id given at construction.
 */
package app.task;

/** Runs on the worker executor and hands a report to its recorder. */
public class ReportTask implements Runnable {
    public final labeling.MetricsRecorder recorder;
    public final PendingEvent event;
    public final Enum<?> eventType;
    public final String sessionId;
    public final int kind;

    public ReportTask(labeling.MetricsRecorder recorder, PendingEvent event, Enum<?> eventType, String sessionId, int kind) {
        this.recorder = recorder;
        this.event = event;
        this.eventType = eventType;
        this.sessionId = sessionId;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The session id is the one captured when the task was built, not read again from the
        // recorder when it runs.
        recorder.send(event, eventType, sessionId);
    }
}
