// Stand-in for Firebase Realtime Database's ValueEventListener (not served by any registry here): told the value at a location.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
