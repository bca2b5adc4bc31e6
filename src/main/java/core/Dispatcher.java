/*
 * A lock-free FIFO handoff: post may be called from any thread, and the consumer polls actions in
 * posting order.
 */
package core;

import java.util.concurrent.ConcurrentLinkedQueue;

import actions.Action;

/** Keeps posted actions in order for their consumer. */
public class Dispatcher {
    public final ConcurrentLinkedQueue<Action> actions = new ConcurrentLinkedQueue<>();

    public void post(Action action) {
        actions.add(action);
    }
}
