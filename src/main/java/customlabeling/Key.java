package customlabeling;

/** What a custom aggregate's samples are kept under. */
public class Key extends labeling.Key {
}
