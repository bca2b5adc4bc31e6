/*
 * TaskRunnable kind 4 reaches the client through this holder.
 */
package holders;

import com.google.android.gms.common.api.internal.s_2;

/** Holds an API client. */
public class Holder {
    public s_2 client;
}
