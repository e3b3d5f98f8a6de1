// Stand-in for Firebase Realtime Database's FirebaseDatabase (not served by any registry here): the entry to the in-process store shared by every screen of the app.
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root location. */
    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    /** The location at path ("a/b/c") from the root. */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(new ArrayList<>(DatabaseReference.parsePath(path)));
    }
}
