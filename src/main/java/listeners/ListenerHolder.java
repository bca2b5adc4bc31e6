/*
 * TaskRunnable kind 15 sets both fields to null.
 */
package listeners;

public class ListenerHolder {
    public Object listener;
    public Object callback;
}
