// Stand-in for the StandOut library (wei.mark.standout): the view that holds one floating window.
// Own code written from the callers, not the library's source.
package wei.mark.standout.ui;

import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.StandOutWindow.StandOutLayoutParams;
import wei.mark.standout.constants.StandOutFlags;

/**
 * A floating window: a frame whose body the service fills in createAndAttachView. Touches on the
 * body reach the service's onTouchBody and, with FLAG_BODY_MOVE_ENABLE, onTouchHandleMove; the
 * view named "corner", if the body has one, is the resize handle (onTouchHandleResize).
 */
public class Window extends FrameLayout {
    public static final int VISIBILITY_GONE = 0;
    public static final int VISIBILITY_VISIBLE = 1;

    public final int id;
    public final int flags;
    /** VISIBILITY_GONE while the window is not in the window manager. */
    public int visibility = VISIBILITY_GONE;
    public boolean focused;
    public final TouchInfo touchInfo = new TouchInfo();
    /** Display size that edge limits and resizing use. */
    public int displayWidth;
    public int displayHeight;

    private final StandOutWindow context;

    public Window(final StandOutWindow context, final int id) {
        super(context);
        this.context = context;
        this.id = id;
        this.flags = context.getFlags(id);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;

        // The body is the library's "content" frame and the resize handle its "corner" view; the
        // library's ids are merged into the app's resources, so they are looked up by name.
        final FrameLayout body = new FrameLayout(context);
        int contentId = context.getResources().getIdentifier("content", "id", context.getPackageName());
        if (contentId != 0) {
            body.setId(contentId);
        }
        addView(body);
        context.createAndAttachView(id, body);

        StandOutLayoutParams params = context.getParams(id, this);
        setLayoutParams(params);
        if (params.height > 0) {
            touchInfo.ratio = (float) params.width / params.height;
        }

        body.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean consumed = context.onTouchBody(id, Window.this, view, event);
                if ((flags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0) {
                    consumed |= context.onTouchHandleMove(id, Window.this, view, event);
                }
                return consumed;
            }
        });
        int cornerId = context.getResources().getIdentifier("corner", "id", context.getPackageName());
        View corner = cornerId == 0 ? null : body.findViewById(cornerId);
        if (corner != null) {
            corner.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return context.onTouchHandleResize(id, Window.this, view, event);
                }
            });
        }
    }

    @Override
    public StandOutLayoutParams getLayoutParams() {
        android.view.ViewGroup.LayoutParams params = super.getLayoutParams();
        return params instanceof StandOutLayoutParams ? (StandOutLayoutParams) params : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A touch on the window gives it focus, as windows take key events only while focused.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !focused) {
            context.focus(id);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (context.onKeyEvent(id, this, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
