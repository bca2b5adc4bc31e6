package q7;

import tuples.Pair;

/** The payment plugin's name for a pair. */
public class e_2 extends Pair<Object, Object> {
    public e_2(Object first, Object second) {
        super(first, second);
    }
}
