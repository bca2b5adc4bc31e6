// Stand-in for a Google Play services callback type; only passed to a constructor.
package com.google.android.gms.common.api.internal;

public class g0_2 {
}
