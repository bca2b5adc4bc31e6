// Stand-in for a Google Play services call: i is its listener, which keeps the status it is given.
package com.google.android.gms.common.api.internal;

import results.StatusResult;

public class d0_2 {
    public final Listener i = new Listener();

    public static class Listener {
        public StatusResult status;

        public void b(StatusResult status) {
            this.status = status;
        }
    }
}
