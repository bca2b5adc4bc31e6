/*
 * setZoom takes a value of this enum alongside the new ratio.
 */
package app.task;

/** Why the zoom changed. */
public enum ZoomReason {
    SCANNER_AUTO_ZOOM_AUTO_RESET
}
