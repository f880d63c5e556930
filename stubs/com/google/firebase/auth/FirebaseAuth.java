// Stand-in for Firebase Authentication (a sign-in service, not rebuilt): accounts kept in memory
// in this process. It creates accounts, signs in and out, "sends" reset and verification mail by
// keeping it in sentMail, and tells auth-state listeners on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, FirebaseUser> users = new ConcurrentHashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;
    /** Mail the service would have sent, as "reset:EMAIL" or "verify:EMAIL". */
    public final List<String> sentMail = new ArrayList<>();

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        currentUser = null;
        tellAll();
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Task<AuthResult> task = new Task<>();
        // Completes before returning, unlike Firebase, which completes after the server replies; a
        // failure gives a plain Exception, not FirebaseAuthInvalidUserException or
        // FirebaseAuthInvalidCredentialsException.
        if (password.equals(passwords.get(email))) {
            currentUser = users.get(email);
            task.setResult(new AuthResult() {});
            tellAll();
        } else {
            task.setException(new Exception("The email or password is invalid."));
        }
        return task;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Task<AuthResult> task = new Task<>();
        // Each failure below is a plain Exception, unlike Firebase, which uses
        // FirebaseAuthInvalidCredentialsException, FirebaseAuthUserCollisionException and
        // FirebaseAuthWeakPasswordException.
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            task.setException(new Exception("The email address is badly formatted."));
        } else if (users.containsKey(email)) {
            task.setException(new Exception("The email address is already in use by another account."));
        } else if (password.length() < 6) {
            task.setException(new Exception("The given password is invalid."));
        } else {
            FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, this);
            passwords.put(email, password);
            users.put(email, user);
            currentUser = user;
            task.setResult(new AuthResult() {});
            tellAll();
        }
        return task;
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        Task<Void> task = new Task<>();
        if (users.containsKey(email)) {
            sentMail.add("reset:" + email);
            task.setResult(null);
        } else {
            task.setException(new Exception("There is no user record corresponding to this identifier."));
        }
        return task;
    }

    private void tellAll() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) tell(listener);
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }
}
