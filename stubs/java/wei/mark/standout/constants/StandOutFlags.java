// Stand-in for the StandOut library (wei.mark.standout): the window flags its callers use.
// Own code written from the callers, not the library's source.
package wei.mark.standout.constants;

/**
 * Bit flags a StandOutWindow returns from getFlags(int) for each of its windows.
 */
public class StandOutFlags {
    /** Dragging the window body moves the window. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1;
    /** hide(int) keeps the window for a later show; without it hide closes the window. */
    public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 1;
    /** Resizing keeps the width to height ratio of the window's touch info. */
    public static final int FLAG_WINDOW_ASPECT_RATIO_ENABLE = 1 << 2;
    /** The window never takes focus (and so gets no key events). */
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 3;
    /** Moving and resizing keep the window inside the display. */
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 4;
}
