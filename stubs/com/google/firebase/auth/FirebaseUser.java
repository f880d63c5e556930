// Stand-in for Firebase Authentication's FirebaseUser: an account held by the FirebaseAuth
// stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final FirebaseAuth auth;

    FirebaseUser(String uid, String email, FirebaseAuth auth) {
        this.uid = uid;
        this.email = email;
        this.auth = auth;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Always false here, unlike Firebase, which reports the account's real verification state.
     */
    public boolean isEmailVerified() {
        return false;
    }

    public Task<Void> sendEmailVerification() {
        auth.sentMail.add("verify:" + email);
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
