// Stand-in for Firebase's instance id: autoInit tells whether auto-init is on, context is the app's,
// getStoredToken(senderId, scope) gives the stored token, tokenNeedsRefresh(token) whether it needs a
// refresh, startSync() starts a token sync (here it only records that it started: there is no network).
package com.google.firebase.iid;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {
    public final AutoInit autoInit = new AutoInit();
    public final Context context;
    public final Map<String, String> tokens = new HashMap<>();
    public int syncsStarted;

    public FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public String getStoredToken(String senderId, String scope) {
        return tokens.get(senderId + "|" + scope);
    }

    public boolean tokenNeedsRefresh(String token) {
        // Only a missing token needs a refresh here; Firebase's check also treats an outdated
        // stored token as needing one.
        return token == null;
    }

    public void startSync() {
        syncsStarted++;
    }

    public static class AutoInit {
        public boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }
}
