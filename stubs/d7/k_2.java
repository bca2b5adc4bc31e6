// Stand-in for the Flutter engine's method-call reply under the payment plugin's names: a() is not
// implemented, c(value) a success.
package d7;

import e7.o_2;
import results.ResultCallback;

public class k_2 extends ResultCallback implements o_2 {
    public void a() {
        notImplemented();
    }

    public void c(Object value) {
        success(value);
    }
}
