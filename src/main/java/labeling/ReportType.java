/*
 * Only TYPE_THICK exists, so any ReportType value is that one.
 */
package labeling;

public enum ReportType {
    TYPE_THICK
}
