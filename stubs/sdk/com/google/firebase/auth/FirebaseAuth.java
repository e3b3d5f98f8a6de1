// Stand-in for Firebase Auth's FirebaseAuth (not served by any registry here): anonymous sign-in with a user id made in this process.
package com.google.firebase.auth;

import java.security.SecureRandom;

/** signInAnonymously() signs in at once; the user stays signed in for the life of the process. */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized void signInAnonymously() {
        if (currentUser == null) {
            String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            SecureRandom random = new SecureRandom();
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) {
                uid.append(chars.charAt(random.nextInt(chars.length())));
            }
            currentUser = new FirebaseUser(uid.toString());
        }
    }

    /** The signed-in user, or null before signInAnonymously(). */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
