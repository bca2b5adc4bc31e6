// Stand-in for AndroidX's live value under the app's shortened names: a is the lock, f the pending
// value, k the "not set" marker, j(value) sets the current value.
package androidx.lifecycle;

public class x_2 {
    public static final Object k = new Object();
    public final Object a = new Object();
    public volatile Object f = k;
    public volatile Object value;

    public void j(Object value) {
        this.value = value;
    }
}
