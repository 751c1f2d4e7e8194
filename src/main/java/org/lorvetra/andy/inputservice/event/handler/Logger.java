/*
 * Debug logging for touch handling. Every method does nothing unless enabled was true at
 * construction. When enabled, each call writes one error-level message to the Android log under a
 * fixed tag, describing incoming pointers or a relation being added, removed or turned into an
 * event.
 */
package org.lorvetra.andy.inputservice.event.handler;

import android.util.Log;

import java.util.List;

import org.lorvetra.andy.protobuf.Input;

public class Logger {
    private static final String TAG = "TouchMuxer";
    private final boolean mEnabled;

    public Logger(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Builds one line per pointer with its id and state. An empty list logs only the header.
     */
    public void logTouchEvent(String source, List<Input.TouchEvent.Pointer> pointers) {
        if (mEnabled) {
            String pointersString = "";
            for (Input.TouchEvent.Pointer pointer : pointers) {
                pointersString += "id: " + pointer.getId() + " state: " + pointer.getState().toString() + "\n";
            }
            Log.e(TAG, "Receive pointers from source <" + source + "> : \n" + pointersString);
        }
    }

    /**
     * The relation-based messages read the relation's fields only when enabled, so a null relation
     * causes no dereference while logging is off.
     */
    public void logAddPointer(Relation relation) {
        if (mEnabled) {
            Log.e(TAG, "Add pointer: source=" + relation.source + " realId=" + relation.realId + " androidId=" + relation.androidId);
        }
    }

    public void logRemovePointer(Relation relation) {
        if (mEnabled) {
            Log.e(TAG, "Remove pointer: source=" + relation.source + " realId=" + relation.realId + " androidId=" + relation.androidId);
        }
    }

    public void logMotionEvent(Input.TouchEvent.State state, Relation relation) {
        if (mEnabled) {
            Log.e(TAG, "Make pointer: state=" + state.toString() + " source=" + relation.source + " realId=" + relation.realId + " androidId=" + relation.androidId);
        }
    }
}
