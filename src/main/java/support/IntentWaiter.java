/*
 * Pairs an intent with a completion source that tells whether a given call was the one that
 * completed it.
 */
package support;

import android.content.Intent;

import java.util.concurrent.CompletableFuture;

/** An intent handed to a service, and the result that completes once the service is done with it. */
public class IntentWaiter {
    public final Intent intent;
    public final CompletionSource completionSource = new CompletionSource();

    public IntentWaiter(Intent intent) {
        this.intent = intent;
    }

    public static class CompletionSource extends CompletableFuture<Object> {
        /** Completes with the value unless already completed; true when this call completed it. */
        public boolean trySetResult(Object value) {
            // complete returns false once the future is done, so the first value wins and any
            // later value, such as one after a timeout, is discarded.
            return complete(value);
        }
    }
}
