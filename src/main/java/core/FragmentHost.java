/*
 * TaskRunnable kind 12 takes pendingCallback off handler so that it never runs.
 */
package core;

import android.os.Handler;

import executors.PendingAction;

/** A host with a callback pending on its handler. */
public class FragmentHost {
    public PendingAction pendingCallback;
    public Handler handler;
}
