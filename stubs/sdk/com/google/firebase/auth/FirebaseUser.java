// Stand-in for Firebase Auth's FirebaseUser (not served by any registry here): the anonymous user signed in on this device.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "FirebaseUser{uid=" + uid + ", anonymous}";
    }
}
