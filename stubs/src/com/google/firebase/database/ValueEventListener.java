/*
 * Stand-in for the Firebase Realtime Database library's ValueEventListener, written for this
 * project from its callers; not the library.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
