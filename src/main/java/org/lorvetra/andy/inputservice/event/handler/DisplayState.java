/*
 * Holds the display's width, height and orientation string, and turns a pointer position into
 * pixel pointer coordinates for Android motion events. The position values are multiplied by the
 * display size, and the axes are swapped unless the orientation matches a landscape constant.
 */
package org.lorvetra.andy.inputservice.event.handler;

import android.view.MotionEvent;

public class DisplayState {
    private static final String LANDSCAPE = "0";
    private static final String PORTRAIT = "7";
    private static final String LANDSCAPE_UPSIDEDOWN = "3";
    private static final String PORTRAIT_UPSIDEDOWN = "4";

    public int width;
    public int height;
    public String orientation;


    /**
     * Landscape example: width 1080, height 1920, oldX 0.5, oldY 0.25 gives x 540, y 480. The
     * swapped branch gives x 1920 - 480 = 1440, y 540.
     */
    public MotionEvent.PointerCoords makePointerCoords(double oldX, double oldY) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Only the two landscape constants take the direct mapping, and any other string takes the
        // swapped branch. A null orientation throws NullPointerException.
        if (orientation.equals(LANDSCAPE) || orientation.equals(LANDSCAPE_UPSIDEDOWN)) {
            coords.x = (float) (width * oldX);
            coords.y = (float) (height * oldY);
        }
        else {
            // portrait orientations swap the axes
            coords.x = (float) (height - height * oldY);
            coords.y = (float) (width * oldX);
        }
        coords.pressure = 1;
        coords.size = 0.01f;
        return coords;
    }
}
