/*
 * Tests TouchMuxer, which turns per-source batches of protobuf pointers into Android MotionEvents.
 * It gives each held pointer a small android id, scales fractional positions to the display, and
 * emits one event per pointer change. Each test drives a single muxer through a series of sends,
 * so the order of sends matters. The Logger tests read log output through Robolectric's ShadowLog.
 */
package org.lorvetra.andy.inputservice.event.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.protobuf.Input;
import org.lorvetra.andy.protobuf.Input.TouchEvent.State;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TouchMuxerTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a muxer that holds no
     * pointers.
     */
    private final TouchMuxer mMuxer = new TouchMuxer();
    private final DisplayState mDisplay = display("0");

    /**
     * Positions are fractions of 800 by 400; in orientation "0", x 0.25 and y 0.5 map to 200, 200.
     */
    private static DisplayState display(String orientation) {
        DisplayState display = new DisplayState();
        display.width = 800;
        display.height = 400;
        display.orientation = orientation;
        return display;
    }

    private static Input.TouchEvent.Pointer pointer(String id, State state, double x, double y) {
        return Input.TouchEvent.Pointer.newBuilder().setId(id).setState(state).setX(x).setY(y).build();
    }

    private List<MotionEvent> send(String source, Input.TouchEvent.Pointer... pointers) {
        return mMuxer.handleTouchEvent(source, Arrays.asList(pointers), mDisplay);
    }

    private static MotionEvent only(List<MotionEvent> events) {
        assertEquals(1, events.size());
        return events.get(0);
    }

    /**
     * Pointer ids are checked in event index order, which follows ascending android id in these
     * tests.
     */
    private static void assertEvent(MotionEvent event, int actionMasked, int actionIndex, int... ids) {
        assertEquals(actionMasked, event.getActionMasked());
        assertEquals(actionIndex, event.getActionIndex());
        assertEquals(ids.length, event.getPointerCount());
        for (int i = 0; i < ids.length; ++i) {
            assertEquals(ids[i], event.getPointerId(i));
        }
    }

    @Test
    public void oneFingerDownMoveUp() {
        MotionEvent down = only(send("mouse", pointer("1", State.DOWN, 0.25, 0.5)));
        assertEvent(down, MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(200f, down.getX(), 0.01f);
        assertEquals(200f, down.getY(), 0.01f);

        MotionEvent move = only(send("mouse", pointer("1", State.MOVE, 0.5, 0.75)));
        assertEvent(move, MotionEvent.ACTION_MOVE, 0, 0);
        assertEquals(400f, move.getX(), 0.01f);
        assertEquals(300f, move.getY(), 0.01f);

        assertEvent(only(send("mouse", pointer("1", State.UP, 0.5, 0.75))), MotionEvent.ACTION_UP, 0, 0);
        // A source that holds no pointers gives no events for CANCEL.
        assertTrue(send("mouse", pointer("1", State.CANCEL, 0, 0)).isEmpty());
    }

    @Test
    public void severalFingersOfOneSourceGetIndexedActionsAndReuseTheFirstFreeId() {
        send("touch", pointer("a", State.DOWN, 0.1, 0.1));
        MotionEvent second = only(send("touch", pointer("b", State.DOWN, 0.2, 0.2)));
        // 0x105 is ACTION_POINTER_DOWN (5) with pointer index 1 in bits 8 to 15.
        assertEquals(0x105, second.getAction());
        assertEvent(second, MotionEvent.ACTION_POINTER_DOWN, 1, 0, 1);

        // The lifting event still lists both pointers, with "a" at index 0 as the one going up.
        assertEvent(only(send("touch", pointer("a", State.UP, 0.1, 0.1))), MotionEvent.ACTION_POINTER_UP, 0, 0, 1);

        MotionEvent third = only(send("touch", pointer("c", State.DOWN, 0.5, 0.5)));
        // "c" reuses id 0 that "a" freed, so it sits at index 0: x 0.5 * 800 = 400, while "b"
        // stays at 0.2 * 800 = 160.
        assertEvent(third, MotionEvent.ACTION_POINTER_DOWN, 0, 0, 1);
        assertEquals(400f, third.getX(0), 0.01f);
        assertEquals(160f, third.getX(1), 0.01f);
    }

    @Test
    public void sourcesWithTheSameIdAreMergedUnderDistinctIds() {
        send("mouse", pointer("1", State.DOWN, 0.25, 0.25));
        MotionEvent down = only(send("touch", pointer("1", State.DOWN, 0.5, 0.5)));
        // The mouse holds android id 0, so touch pointer "1" gets id 1 even though both sources
        // name it "1".
        assertEvent(down, MotionEvent.ACTION_POINTER_DOWN, 1, 0, 1);

        MotionEvent move = only(send("touch", pointer("1", State.MOVE, 0.75, 0.75)));
        assertEvent(move, MotionEvent.ACTION_MOVE, 0, 0, 1);
        assertEquals(200f, move.getX(0), 0.01f);
        // The touch MOVE updates only id 1, 0.75 * 800 = 600; the mouse pointer keeps 0.25 * 800 =
        // 200.
        assertEquals(600f, move.getX(1), 0.01f);
    }

    @Test
    public void cancelLiftsOnlyThatSourcesPointersOneEventEach() {
        send("touch", pointer("1", State.DOWN, 0.1, 0.1));
        send("touch", pointer("2", State.DOWN, 0.2, 0.2));
        send("mouse", pointer("1", State.DOWN, 0.3, 0.3));

        // A CANCEL inside a larger batch is skipped; the MOVE still applies.
        MotionEvent move = only(send("mouse", pointer("1", State.CANCEL, 0, 0), pointer("1", State.MOVE, 0.5, 0.5)));
        // Touch holds ids 0 and 1 and the mouse holds 2, so the mouse pointer is index 2 at 0.5 *
        // 800 = 400.
        assertEvent(move, MotionEvent.ACTION_MOVE, 0, 0, 1, 2);
        assertEquals(400f, move.getX(2), 0.01f);

        // A lone CANCEL with an empty id lifts every touch pointer, lowest id first, and leaves
        // the mouse pointer (id 2) down.
        List<MotionEvent> touchUps = send("touch", pointer("", State.CANCEL, 0, 0));
        assertEquals(2, touchUps.size());
        assertEvent(touchUps.get(0), MotionEvent.ACTION_POINTER_UP, 0, 0, 1, 2);
        assertEvent(touchUps.get(1), MotionEvent.ACTION_POINTER_UP, 0, 1, 2);

        // Once the mouse pointer is the last one left, lifting it gives ACTION_UP rather than
        // POINTER_UP.
        assertEvent(only(send("mouse", pointer("", State.CANCEL, 0, 0))), MotionEvent.ACTION_UP, 0, 2);
        assertTrue(send("mouse", pointer("", State.CANCEL, 0, 0)).isEmpty());
    }

    @Test
    public void mismatchedBatchesAddOrLiftPointersFirst() {
        // A MOVE for a pointer that isn't held first puts it down, then moves it.
        List<MotionEvent> move = send("touch", pointer("1", State.MOVE, 0.25, 0.25));
        assertEquals(2, move.size());
        assertEvent(move.get(0), MotionEvent.ACTION_DOWN, 0, 0);
        assertEvent(move.get(1), MotionEvent.ACTION_MOVE, 0, 0);

        // Touch "2" gets android id 1 and is put down, then lifted, at index 1.
        List<MotionEvent> up = send("touch", pointer("2", State.UP, 0.5, 0.5));
        assertEquals(2, up.size());
        assertEvent(up.get(0), MotionEvent.ACTION_POINTER_DOWN, 1, 0, 1);
        assertEvent(up.get(1), MotionEvent.ACTION_POINTER_UP, 1, 0, 1);

        // A DOWN for a held id lifts the old pointer, then puts the new one down.
        List<MotionEvent> down = send("touch", pointer("1", State.DOWN, 0.5, 0.5));
        assertEquals(2, down.size());
        assertEvent(down.get(0), MotionEvent.ACTION_UP, 0, 0);
        // The old pointer is lifted at its last position, 0.25 * 800 = 200; the new one goes down
        // at 0.5 * 800 = 400.
        assertEquals(200f, down.get(0).getX(), 0.01f);
        assertEvent(down.get(1), MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(400f, down.get(1).getX(), 0.01f);

        // Only the first UP is applied, and the MOVE after it gives no position.
        MotionEvent lift = only(send("touch",
                pointer("1", State.MOVE, 0.75, 0.75),
                pointer("1", State.UP, 0.75, 0.75),
                pointer("3", State.DOWN, 0.1, 0.1),
                pointer("1", State.MOVE, 1, 1)));
        assertEvent(lift, MotionEvent.ACTION_UP, 0, 0);
        // The UP is reported at the earlier MOVE's position, 0.75 * 800 = 600.
        assertEquals(600f, lift.getX(), 0.01f);
        // An empty result shows that "3" never went down and "1" is gone.
        assertTrue(send("touch", pointer("", State.CANCEL, 0, 0)).isEmpty());
    }

    @Test
    public void eachOrientationMapsPositionsOntoTheScreen() {
        // For 0.5, 0.25, codes "0" and "3" expect 0.5 * 800 = 400 and 0.25 * 400 = 100; code "7"
        // expects 300 and 400, which is (1 - 0.25) * 400 and 0.5 * 800.
        String[] codes = {"0", "3", "7"};
        boolean[] landscape = {true, true, false};
        for (int i = 0; i < codes.length; ++i) {
            MotionEvent.PointerCoords coords = display(codes[i]).makePointerCoords(0.5, 0.25);
            assertEquals(codes[i], landscape[i] ? 400f : 300f, coords.x, 0.01f);
            assertEquals(codes[i], landscape[i] ? 100f : 400f, coords.y, 0.01f);
            // Pressure and size are fixed values and don't depend on the position.
            assertEquals(1f, coords.pressure, 0f);
            assertEquals(0.01f, coords.size, 0f);
        }

        // The display is passed with each call, so this event uses code "7" rather than mDisplay.
        MotionEvent down = only(mMuxer.handleTouchEvent("touch",
                Arrays.asList(pointer("1", State.DOWN, 0.5, 0.25)), display("7")));
        assertEquals(300f, down.getX(), 0.01f);
        assertEquals(400f, down.getY(), 0.01f);
        assertEquals(1f, down.getPressure(), 0.001f);
    }

    /**
     * Calls each of the four Logger methods once, so an enabled logger writes exactly four
     * entries.
     */
    private static void logEveryCall(Logger logger) {
        Relation relation = new Relation("touch", "1", 0, 0.5, 0.5);
        logger.logTouchEvent("touch", Arrays.asList(pointer("1", State.DOWN, 0.5, 0.5)));
        logger.logAddPointer(relation);
        logger.logRemovePointer(relation);
        logger.logMotionEvent(State.DOWN, relation);
    }

    @Test
    public void loggerWritesEveryCallAtErrorLevelOnlyWhenEnabled() {
        logEveryCall(new Logger(true));

        // All four entries are under tag "TouchMuxer" at ERROR level, and the first one shows the
        // source in angle brackets.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TouchMuxer");
        assertEquals(4, logs.size());
        for (ShadowLog.LogItem item : logs) {
            assertEquals(Log.ERROR, item.type);
        }
        assertTrue(logs.get(0).msg.contains("<touch>"));

        // Clearing first means the check below sees only what the disabled logger wrote.
        ShadowLog.clear();
        logEveryCall(new Logger(false));
        assertTrue(ShadowLog.getLogs().isEmpty());
    }
}
