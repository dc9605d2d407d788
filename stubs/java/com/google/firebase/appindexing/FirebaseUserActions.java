/*
 * Stand-in for the app-indexing service's FirebaseUserActions, which no package registry here
 * serves. start and end only log the action that they are handed.
 */
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return instance;
    }

    public void start(Action action) {
        Log.i("FirebaseUserActions", "start " + action);
    }

    public void end(Action action) {
        Log.i("FirebaseUserActions", "end " + action);
    }
}
