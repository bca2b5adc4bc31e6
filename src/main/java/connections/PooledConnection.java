/*
 * A connection record for ConnectionCache: an empty allocations list marks it idle, and
 * idleAtNanos, on the System.nanoTime scale, says since when.
 */
package connections;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** A pooled connection: its socket, its current users, and since when it has had none. */
public class PooledConnection {
    public final Socket socket;
    public final List<Object> allocations = new ArrayList<>();
    public long idleAtNanos;

    public PooledConnection(Socket socket, long idleAtNanos) {
        this.socket = socket;
        this.idleAtNanos = idleAtNanos;
    }
}
