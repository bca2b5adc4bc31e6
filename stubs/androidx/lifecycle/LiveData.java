// Stand-in for AndroidX's live value: dataLock guards the pending value, NOT_SET marks that none is
// pending, setValue(value) sets the current value.
package androidx.lifecycle;

public class LiveData {
    public static final Object NOT_SET = new Object();
    public final Object dataLock = new Object();
    public volatile Object pendingData = NOT_SET;
    public volatile Object value;

    public void setValue(Object value) {
        // Only stores it; AndroidX also checks for the main thread and notifies observers.
        this.value = value;
    }
}
