// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging: Google's push
// service can't be reached here. getToken() answers at once, through a Task of the real
// play-services-tasks, with a token made on this machine and kept for the life of the process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    /**
     * A new token is made at each process start; real Firebase tokens outlive app restarts until
     * deleted or rotated.
     */
    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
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
