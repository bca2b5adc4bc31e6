/*
 * A one-shot Runnable wrapper that can be posted to a handler.
 */
package executors;

import java.util.concurrent.atomic.AtomicReference;

/** Posted to a handler: takes its action out of the reference and runs it, so it runs at most once. */
public class PendingAction implements Runnable {
    public final AtomicReference<Runnable> reference;

    public PendingAction(Runnable action) {
        this.reference = new AtomicReference<>(action);
    }

    @Override
    public void run() {
        // getAndSet(null) is atomic, so if run is called twice or races with a clear, only one
        // caller gets the action; once cleared, run does nothing.
        Runnable action = reference.getAndSet(null);
        if (action != null) {
            action.run();
        }
    }
}
