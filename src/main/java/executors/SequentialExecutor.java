/*
 * Plain fields with no locking; ArrayDeque is not thread-safe either.
 */
package executors;

import java.util.ArrayDeque;

/** Tasks that TaskRunnable kind 13 runs in order; state is 4 while a drain runs and 1 when idle. */
public class SequentialExecutor {
    public final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    public int state = 1;
    /**
     * Counts drains, not tasks.
     */
    public long runCount;
}
