/*
 * Merges touch pointers reported by several named sources into one shared Android pointer set,
 * turning each incoming batch into a list of MotionEvents. handleTouchEvent decides which pointers
 * of the batch to add, lift or move. It routes these through makeAddPointerEvent and
 * makeRemovePointerEvent, which change the shared PointerRelationList around a call to
 * makeMotionEvent. makeMotionEvent sorts that list by Android id, derives the action and pointer
 * arrays from it, and reads the display state and down time stored on the instance.
 */
package org.lorvetra.andy.inputservice.event.handler;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.lorvetra.andy.protobuf.Input;

public class TouchMuxer {
    /**
     * Down time given to every event. It is -1 until the first DOWN and is reset by each DOWN,
     * including the DOWN of an additional pointer.
     */
    private long mDownTime = -1;
    /**
     * Replaced on every handleTouchEvent call and read by makeMotionEvent to get pixel
     * coordinates.
     */
    private DisplayState mDisplayState;
    private final PointerRelationList mPointerRelationList = new PointerRelationList();
    /**
     * Constructed disabled, so every logger call here does nothing.
     */
    private final Logger mLogger = new Logger(false);

    public List<MotionEvent> handleTouchEvent(String source, List<Input.TouchEvent.Pointer> pointers, DisplayState displayState) {
        mLogger.logTouchEvent(source, pointers);

        // Must be stored before any event is built, since makeMotionEvent reads it.
        mDisplayState = displayState;

        List<MotionEvent> motionEventList;

        // Only a batch holding exactly one CANCEL pointer lifts the whole source. A CANCEL pointer
        // inside a larger batch matches no case below and is skipped.
        if (pointers.size() == 1 && pointers.get(0).getState() == Input.TouchEvent.State.CANCEL) {
            motionEventList = cancelSource(source);
        }
        else {
            motionEventList = new LinkedList<MotionEvent>();
            // The first UP or DOWN pointer in the batch fixes eventState and eventRelation. Later
            // UP or DOWN pointers are ignored, and later MOVE pointers are added if they are new
            // but not repositioned.
            Input.TouchEvent.State eventState = Input.TouchEvent.State.MOVE;
            Relation eventRelation = null;
            Relation relation;
            MotionEvent motionEvent;
            for (Input.TouchEvent.Pointer pointer: pointers) {
                boolean newPointer = !mPointerRelationList.contains(source, pointer.getId());
                switch (pointer.getState()) {
                    case MOVE:
                        // An unknown moving pointer is added first, emitting its own down event,
                        // so the lookup below finds it.
                        if (newPointer) {
                            relation = mPointerRelationList.createRelation(source, pointer);
                            motionEvent = makeAddPointerEvent(relation);
                            motionEventList.add(motionEvent);
                        }
                        if (eventState == Input.TouchEvent.State.MOVE) {
                            eventRelation = mPointerRelationList.getRelation(source, pointer.getId());
                            eventRelation.x = pointer.getX();
                            eventRelation.y = pointer.getY();
                        }
                        break;
                    case UP:
                        if (eventState == Input.TouchEvent.State.MOVE) {
                            // An UP for an unknown pointer is added first so the closing removal
                            // has a pointer to lift.
                            if (newPointer) {
                                relation = mPointerRelationList.createRelation(source, pointer);
                                motionEvent = makeAddPointerEvent(relation);
                                motionEventList.add(motionEvent);
                            }
                            eventState = Input.TouchEvent.State.UP;
                            eventRelation = mPointerRelationList.getRelation(source, pointer.getId());
                        }
                        break;
                    case DOWN:
                        if (eventState == Input.TouchEvent.State.MOVE) {
                            // A DOWN for a pointer already held lifts the old relation first. The
                            // fresh relation gets a new Android id when it is added after the
                            // loop.
                            if (!newPointer) {
                                relation = mPointerRelationList.getRelation(source, pointer.getId());
                                motionEvent = makeRemovePointerEvent(relation);
                                motionEventList.add(motionEvent);
                            }
                            eventState = Input.TouchEvent.State.DOWN;
                            eventRelation = mPointerRelationList.createRelation(source, pointer);
                        }
                        break;
                }
            }
            // Example: the source holds p1 with Android id 0 and the batch is p1 MOVE, p2 DOWN. p2
            // is added with id 1 and the sorted list has two entries with p2 at index 1, so the
            // action is 1 shifted by 8 ORed with ACTION_POINTER_DOWN, which is 0x105.
            switch (eventState) {
                case UP:
                    motionEvent = makeRemovePointerEvent(eventRelation);
                    break;
                case DOWN:
                    motionEvent = makeAddPointerEvent(eventRelation);
                    break;
                case CANCEL:
                case MOVE:
                default:
                    motionEvent = makeMotionEvent(eventState, eventRelation);
                    break;
            }
            motionEventList.add(motionEvent);
        }
        return motionEventList;
    }

    /**
     * Lifts each pointer of the source in list order, building every UP event before removing the
     * pointer so that it is still counted. The last remaining pointer overall gets ACTION_UP. A
     * source with no pointers yields an empty list.
     */
    private List<MotionEvent> cancelSource(String source) {
        List<MotionEvent> events = new LinkedList<MotionEvent>();
        List<Relation> relations = mPointerRelationList.getRelationsForSource(source);
        for (Relation relation: relations) {
            MotionEvent event = makeMotionEvent(Input.TouchEvent.State.UP, relation);
            events.add(event);
            mPointerRelationList.remove(relation);
        }
        return events;
    }

    private MotionEvent makeAddPointerEvent(Relation relation) {
        // Adding first assigns the Android id and includes the pointer in the event. With no other
        // pointers, the action becomes ACTION_DOWN.
        mPointerRelationList.add(relation);

        mLogger.logAddPointer(relation);
        return makeMotionEvent(Input.TouchEvent.State.DOWN, relation);
    }

    private MotionEvent makeRemovePointerEvent(Relation relation) {
        mLogger.logRemovePointer(relation);
        // Built before removal so the lifted pointer still appears in the event's arrays. remove
        // then drops that same object.
        MotionEvent motionEvent = makeMotionEvent(Input.TouchEvent.State.UP, relation);
        mPointerRelationList.remove(relation);
        return motionEvent;
    }

    public MotionEvent makeMotionEvent(Input.TouchEvent.State state, Relation relation) {
        mLogger.logMotionEvent(state, relation);
        int action = 0;

        int pointerCount = mPointerRelationList.size();

        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[pointerCount];
        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[pointerCount];

        // Sorting by Android id turns list positions into pointer indices. The action's index bits
        // and the arrays below both follow this order.
        Collections.sort(mPointerRelationList);

        switch (state) {
            case DOWN:
                mDownTime = SystemClock.uptimeMillis();
                if (mPointerRelationList.size() == 1) {
                    action = MotionEvent.ACTION_DOWN;
                }
                else {
                    // The relation must already be in the list, or the index is -1 and the shifted
                    // action is wrong.
                    int index = mPointerRelationList.indexOf(relation.androidId);
                    action = (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_POINTER_DOWN;
                }
                break;
            case UP:
                if (mPointerRelationList.size() == 1) {
                    action = MotionEvent.ACTION_UP;
                }
                else {
                    int index = mPointerRelationList.indexOf(relation.androidId);
                    action = (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_POINTER_UP;
                }
                break;
            case MOVE:
                action = MotionEvent.ACTION_MOVE;
                break;
            case CANCEL:
                action = MotionEvent.ACTION_CANCEL;
                break;
            default:
                break;
        }

        // Scales each stored position to pixels and pairs it with its Android id as a finger.
        for (int i = 0; i < pointerCount; ++i) {
            Relation pointer = mPointerRelationList.get(i);
            pointerCoords[i] = mDisplayState.makePointerCoords(pointer.x, pointer.y);
            pointerProperties[i] = new MotionEvent.PointerProperties();
            pointerProperties[i].id = pointer.androidId;
            pointerProperties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }

        // The arguments after the arrays are metaState 0, buttonState BUTTON_PRIMARY, x and y
        // precision 1, deviceId 0, edgeFlags 0, then source and flags 0.
        return MotionEvent.obtain(
                mDownTime,
                SystemClock.uptimeMillis(),
                action,
                pointerCount, pointerProperties, pointerCoords,
                0,MotionEvent.BUTTON_PRIMARY,1,1,
                0,0,
                InputDevice.SOURCE_TOUCHSCREEN,0);
    }
}
