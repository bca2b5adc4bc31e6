/*
 * There is only one constant, so its ordinal is always 0.
 */
package customlabeling;

public enum ReportType {
    TYPE_THICK
}
