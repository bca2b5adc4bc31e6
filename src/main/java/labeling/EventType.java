/*
 * An enum name, through toString, begins each report's log line.
 */
package labeling;

/** The default image labeler's telemetry events. */
public enum EventType {
    UNKNOWN_EVENT,
    AGGREGATED_ON_DEVICE_IMAGE_LABEL_DETECTION
}
