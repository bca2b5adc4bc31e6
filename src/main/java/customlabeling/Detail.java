package customlabeling;

/** One key's report: how many samples, and their figures. */
public class Detail extends labeling.Detail {
}
