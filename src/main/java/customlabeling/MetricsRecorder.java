package customlabeling;

/** The custom image labeler's recorder: the same aggregates and reports as the default labeler's. */
public class MetricsRecorder extends labeling.MetricsRecorder {
}
