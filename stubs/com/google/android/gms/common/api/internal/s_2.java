// Stand-in for a Google Play services API client: c is its connection log; h() records that it ran.
package com.google.android.gms.common.api.internal;

import clients.ConnectionLog;

public class s_2 {
    public final ConnectionLog c = new ConnectionLog();
    public int hCalls;

    public void h() {
        hCalls++;
    }
}
