package support;

import app.task.Report;

/** The default labeler's form of a report. */
public class ReportBuilder extends Report {
}
