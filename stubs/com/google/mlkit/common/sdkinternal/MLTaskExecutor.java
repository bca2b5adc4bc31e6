// Stand-in for ML Kit's task executor: one shared background worker.
package com.google.mlkit.common.sdkinternal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MLTaskExecutor {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MLTaskExecutor-worker");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService workerThreadExecutor() {
        return WORKER;
    }
}
