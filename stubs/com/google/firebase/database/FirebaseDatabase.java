// Stand-in for Firebase (not to be had here): the Realtime Database as a tree in memory.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {

    /** The whole tree: nested maps, or null while the database is empty. */
    Object root;

    public static FirebaseDatabase getInstance() {
        return FirebaseApp.getInstance().get(FirebaseDatabase.class, FirebaseDatabase::new);
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
