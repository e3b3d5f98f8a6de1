// Stand-in for Firebase Realtime Database's ChildEventListener (not served by any registry here): told of children added, changed, removed or moved under a location.
package com.google.firebase.database;

public interface ChildEventListener {

    /** previousChildName is the key of the child before it in the query's order, or null if first. */
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
