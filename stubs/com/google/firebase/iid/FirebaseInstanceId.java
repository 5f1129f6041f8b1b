/*
 * Stand-in for Firebase's instance id: the real tokens are issued by Firebase's servers; this one
 * makes a random token per sender and scope, kept for the life of the process (getInstance has no
 * context to store it in).
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String mId = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
    private final Map<String, String> mTokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "/" + scope;
        String token = mTokens.get(key);
        if (token == null) {
            token = mId + ":" + UUID.randomUUID().toString().replace("-", "");
            mTokens.put(key, token);
        }
        return token;
    }
}
