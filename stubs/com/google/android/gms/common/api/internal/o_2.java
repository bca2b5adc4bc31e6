// Stand-in for a Google Play services type; only passed to a constructor.
package com.google.android.gms.common.api.internal;

public class o_2 {
}
