/*
 * Holds the deque of pooled connections and two eviction limits: the keep-alive in nanoseconds and
 * the count of idle connections.
 */
package pooling;

import java.util.ArrayDeque;

import connections.PooledConnection;

/** The pool that TaskRunnable kind 16 cleans up. */
public class ConnectionCache {
    public final ArrayDeque<PooledConnection> connections = new ArrayDeque<>();
    public final long keepAliveNanos;
    public final int maxIdleConnections;
    /**
     * Set while a cleanup is running; the cleanup clears it once the pool is empty.
     */
    public boolean cleanupRunning;

    public ConnectionCache(int maxIdleConnections, long keepAliveNanos) {
        this.maxIdleConnections = maxIdleConnections;
        this.keepAliveNanos = keepAliveNanos;
    }

    /** How many users the connection has now. */
    public int activeAllocationCount(PooledConnection connection, long now) {
        // A count above zero keeps the connection from being evicted.
        return connection.allocations.size();
    }
}
