// Stand-in for the StandOut library (wei.mark.standout): touch state of one window.
// Own code written from the callers, not the library's source.
package wei.mark.standout.ui;

/**
 * Where a drag or resize of a window started and last was, and the width to height ratio that
 * an aspect-ratio resize keeps.
 */
public class TouchInfo {
    public int firstX, firstY, lastX, lastY;
    public float ratio;
    public boolean moving;
}
