/*
 * The aggregated constant's name begins the report's log line.
 */
package customlabeling;

/** The custom image labeler's telemetry events. */
public enum EventType {
    UNKNOWN_EVENT,
    AGGREGATED_CUSTOM_IMAGE_LABEL_DETECTION
}
