/*
 * Reports the start and end of a user action to Firebase App Indexing. Each public call builds a
 * fresh Action from the given name, description and URL, hands it to FirebaseUserActions, then
 * writes the values to the debug log.
 */
package com.norrino.appindexing;

import android.util.Log;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;

public class AppIndexing {

    private String TAG = "AppIndexing";

    /**
     * Upload is disabled in the metadata, so the Action is recorded on the device only.
     */
    private Action getAction(String itemName, String itemDescription, String itemUrl) {
        return new Action.Builder(itemName).setObject(itemDescription, itemUrl)
                .setMetadata(new Action.Metadata.Builder().setUpload(false)).build();
    }

    public void startAction(String itemName, String itemDescription, String itemUrl) {
        FirebaseUserActions.getInstance().start(getAction(itemName, itemDescription, itemUrl));
        Log.d(TAG, "startAction: " + itemName + " " + itemDescription + " " + itemUrl);
    }

    /**
     * This builds a new Action from its arguments rather than reusing one, so callers should pass
     * the same values they gave startAction.
     */
    public void endAction(String itemName, String itemDescription, String itemUrl) {
        FirebaseUserActions.getInstance().end(getAction(itemName, itemDescription, itemUrl));
        Log.d(TAG, "endAction: " + itemName + " " + itemDescription + " " + itemUrl);
    }
}
