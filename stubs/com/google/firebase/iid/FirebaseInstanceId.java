// Stand-in for Firebase's instance id: h.a() tells whether auto-init is on, b is the app's context,
// e(senderId, scope) the stored token, d(token) whether it needs a refresh, g() starts a token sync
// (here it only records that it started: there is no network).
package com.google.firebase.iid;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {
    public final AutoInit h = new AutoInit();
    public final Context b;
    public final Map<String, String> tokens = new HashMap<>();
    public int syncsStarted;

    public FirebaseInstanceId(Context context) {
        this.b = context;
    }

    public String e(String senderId, String scope) {
        return tokens.get(senderId + "|" + scope);
    }

    public boolean d(String token) {
        return token == null;
    }

    public void g() {
        syncsStarted++;
    }

    public static class AutoInit {
        public boolean enabled;

        public boolean a() {
            return enabled;
        }
    }
}
