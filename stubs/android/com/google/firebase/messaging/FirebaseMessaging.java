// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the real registration token needs
// Google Play services, which is not available under Robolectric): hands out a random token made
// once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String token;

    private FirebaseMessaging() {
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        // 64 URL-safe characters.
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
