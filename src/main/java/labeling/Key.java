package labeling;

/** What an aggregate's samples are kept under. */
public class Key {
}
