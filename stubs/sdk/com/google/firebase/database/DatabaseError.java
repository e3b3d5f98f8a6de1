// Stand-in for Firebase Realtime Database's DatabaseError (not served by any registry here): why a listener was cancelled. The in-process store never cancels one.
package com.google.firebase.database;

public final class DatabaseError {

    private DatabaseError() {
    }
}
