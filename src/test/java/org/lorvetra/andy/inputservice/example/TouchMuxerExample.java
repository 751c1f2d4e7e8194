/*
 * Sends a fixed series of single-pointer batches from a mouse and a touch source through one
 * TouchMuxer on a 1280 by 720 display. It prints each batch, then every MotionEvent returned for
 * it, with its action and each pointer's id and position. It asserts nothing.
 */
package org.lorvetra.andy.inputservice.example;

import android.view.MotionEvent;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.inputservice.event.handler.DisplayState;
import org.lorvetra.andy.inputservice.event.handler.TouchMuxer;
import org.lorvetra.andy.protobuf.Input;
import org.lorvetra.andy.protobuf.Input.TouchEvent.State;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of a caller's part: feeds batches from two sources to one TouchMuxer and prints the
 * MotionEvents that come back. Run it with `mvn -q test -Dtest=TouchMuxerExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchMuxerExample {
    private final TouchMuxer mMuxer = new TouchMuxer();
    private final DisplayState mDisplayState = new DisplayState();

    @Test
    public void run() {
        // The display is read on every handleTouchEvent call, so it must be set before the first
        // feed.
        mDisplayState.width = 1280;
        mDisplayState.height = 720;
        mDisplayState.orientation = "0";

        // The mouse pointer gets android id 0 at 640, 360; the touch pointer then goes down as id
        // 1 with a pointer-down action. Its CANCEL lifts only that pointer, and the final mouse UP
        // is the last lift, giving a plain up.
        feed("mouse", "m1", State.DOWN, 0.5, 0.5);
        feed("touch", "t1", State.DOWN, 0.25, 0.25);
        feed("touch", "t1", State.MOVE, 0.75, 0.25);
        feed("touch", "t1", State.CANCEL, 0, 0);
        feed("mouse", "m1", State.UP, 0.5, 0.5);
    }

    private void feed(String source, String id, State state, double x, double y) {
        Input.TouchEvent.Pointer pointer = Input.TouchEvent.Pointer.newBuilder()
                .setId(id).setState(state).setX(x).setY(y).build();
        System.out.println(source + " " + id + " " + state + ":");
        // The muxer keeps pointer state between feeds, so each call's events depend on the feeds
        // before it.
        List<MotionEvent> events = mMuxer.handleTouchEvent(source, Collections.singletonList(pointer), mDisplayState);
        for (MotionEvent event : events) {
            // actionToString is given the full action, so pointer-down and pointer-up events also
            // show their pointer index.
            StringBuilder line = new StringBuilder("  " + MotionEvent.actionToString(event.getAction()));
            for (int i = 0; i < event.getPointerCount(); ++i) {
                line.append(" | id ").append(event.getPointerId(i))
                        .append(" x ").append(event.getX(i)).append(" y ").append(event.getY(i));
            }
            System.out.println(line);
        }
    }
}
