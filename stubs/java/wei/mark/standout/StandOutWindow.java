// Stand-in for the StandOut library (wei.mark.standout), which is not served by a registry: a
// Service that shows floating windows through the WindowManager. Own code written from the calls
// that ServiceScreenStreamer and AbstractScreenStreamer make; only the members they use.
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * A Service whose windows float over other apps. Subclasses build each window's views
 * (createAndAttachView), place it (getParams) and choose its behaviour (getFlags); show, hide,
 * close, focus and bringToFront add, change and remove the windows in the WindowManager.
 */
public abstract class StandOutWindow extends Service {
    /** Added to the class hash to give the id of the persistent (foreground) notification. */
    public static final int ONGOING_NOTIFICATION_ID = -1;
    /** Intent action (with extra "id") that onStartCommand answers by showing that window. */
    public static final String ACTION_SHOW = "SHOW";

    private final SparseArray<Window> windows = new SparseArray<>();
    private WindowManager windowManager;
    private Window focusedWindow;
    private boolean foreground;

    public abstract String getAppName();

    public abstract int getAppIcon();

    /** Builds the views of window id inside frame. */
    public abstract void createAndAttachView(int id, FrameLayout frame);

    /** Size and position of window id. */
    public abstract StandOutLayoutParams getParams(int id, Window window);

    /** StandOutFlags of window id. */
    public int getFlags(int id) {
        return 0;
    }

    public Notification getPersistentNotification(int id) {
        return null;
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public Notification getHiddenNotification(int id) {
        return null;
    }

    public Animation getShowAnimation(int id) {
        return null;
    }

    public Animation getHideAnimation(int id) {
        return null;
    }

    public Animation getCloseAnimation(int id) {
        return null;
    }

    /** Called before window id is shown; true cancels the show. */
    public boolean onShow(int id, Window window) {
        return false;
    }

    /** Called before window id is hidden; true cancels the hide. */
    public boolean onHide(int id, Window window) {
        return false;
    }

    /** Called for each touch event while window id is dragged. */
    public void onMove(int id, Window window, View view, MotionEvent event) {
    }

    /** Every touch on the body of window id; true consumes it. */
    public boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
        return false;
    }

    /** Called before window id gains or loses focus; true cancels the change. */
    public boolean onFocusChange(int id, Window window, boolean focus) {
        return false;
    }

    /** Key events of the focused window id; true consumes them. */
    public boolean onKeyEvent(int id, Window window, KeyEvent event) {
        return false;
    }

    public void onReceiveData(int id, int requestCode, Bundle data,
            Class<? extends StandOutWindow> fromCls, int fromId) {
    }

    /** Drags window id: moves it by the finger's travel since the last event. */
    public boolean onTouchHandleMove(int id, Window window, View view, MotionEvent event) {
        StandOutLayoutParams params = window.getLayoutParams();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                window.touchInfo.firstX = window.touchInfo.lastX = x;
                window.touchInfo.firstY = window.touchInfo.lastY = y;
                window.touchInfo.moving = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - window.touchInfo.lastX;
                int dy = y - window.touchInfo.lastY;
                window.touchInfo.lastX = x;
                window.touchInfo.lastY = y;
                if (params != null && (dx != 0 || dy != 0)) {
                    window.touchInfo.moving = true;
                    params.x += dx;
                    params.y += dy;
                    updateViewLayout(id, params);
                }
                break;
            case MotionEvent.ACTION_UP:
                window.touchInfo.moving = false;
                break;
            default:
                break;
        }
        onMove(id, window, view, event);
        return true;
    }

    /** Resizes window id by the finger's travel, keeping touchInfo.ratio when asked to. */
    public boolean onTouchHandleResize(int id, Window window, View view, MotionEvent event) {
        StandOutLayoutParams params = window.getLayoutParams();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                window.touchInfo.firstX = window.touchInfo.lastX = x;
                window.touchInfo.firstY = window.touchInfo.lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (params == null) {
                    break;
                }
                params.width += x - window.touchInfo.lastX;
                params.height += y - window.touchInfo.lastY;
                window.touchInfo.lastX = x;
                window.touchInfo.lastY = y;
                params.width = Math.max(params.minWidth, Math.min(params.width, window.displayWidth));
                if ((window.flags & StandOutFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE) != 0
                        && window.touchInfo.ratio > 0) {
                    params.height = (int) (params.width / window.touchInfo.ratio);
                }
                params.height = Math.max(params.minHeight, Math.min(params.height, window.displayHeight));
                updateViewLayout(id, params);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
            show(intent.getIntExtra("id", 0));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        closeAll();
        super.onDestroy();
    }

    private WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /** The window with this id, shown or hidden, or null if it is not open. */
    public final Window getWindow(int id) {
        return windows.get(id);
    }

    /** Creates window id if needed and adds it to the WindowManager. */
    public final synchronized Window show(int id) {
        Window window = windows.get(id);
        if (window == null) {
            window = new Window(this, id);
            windows.put(id, window);
        } else if (window.visibility == Window.VISIBILITY_VISIBLE) {
            return window;
        }
        if (onShow(id, window)) {
            return null;
        }
        window.visibility = Window.VISIBILITY_VISIBLE;
        getWindowManager().addView(window, window.getLayoutParams());
        Animation animation = getShowAnimation(id);
        if (animation != null && window.getChildCount() > 0) {
            window.getChildAt(0).startAnimation(animation);
        }
        if (!foreground) {
            Notification notification = getPersistentNotification(id);
            if (notification != null) {
                startForeground(getClass().hashCode() + ONGOING_NOTIFICATION_ID, notification);
                foreground = true;
            }
        }
        return window;
    }

    /** Takes window id off the screen but keeps it; without FLAG_WINDOW_HIDE_ENABLE it closes. */
    public final synchronized void hide(int id) {
        Window window = windows.get(id);
        if (window == null) {
            return;
        }
        if ((window.flags & StandOutFlags.FLAG_WINDOW_HIDE_ENABLE) == 0) {
            close(id);
            return;
        }
        if (window.visibility != Window.VISIBILITY_VISIBLE || onHide(id, window)) {
            return;
        }
        if (focusedWindow == window) {
            unfocus(id);
        }
        window.visibility = Window.VISIBILITY_GONE;
        getWindowManager().removeViewImmediate(window);
        Notification notification = getHiddenNotification(id);
        if (notification != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(getClass().hashCode() + id, notification);
        }
    }

    /** Removes window id for good. */
    public final synchronized void close(int id) {
        Window window = windows.get(id);
        if (window == null) {
            return;
        }
        if (focusedWindow == window) {
            focusedWindow = null;
        }
        if (window.visibility == Window.VISIBILITY_VISIBLE) {
            window.visibility = Window.VISIBILITY_GONE;
            getWindowManager().removeViewImmediate(window);
        }
        windows.remove(id);
        if (windows.size() == 0 && foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    public final synchronized void closeAll() {
        while (windows.size() > 0) {
            close(windows.keyAt(0));
        }
    }

    /** Puts window id above the other windows. */
    public final synchronized void bringToFront(int id) {
        Window window = windows.get(id);
        if (window == null || window.visibility != Window.VISIBILITY_VISIBLE) {
            return;
        }
        getWindowManager().removeViewImmediate(window);
        getWindowManager().addView(window, window.getLayoutParams());
    }

    /** Lets window id take focus and key events, unless its flags forbid it. */
    public final synchronized boolean focus(int id) {
        Window window = windows.get(id);
        if (window == null || window.focused
                || (window.flags & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0) {
            return false;
        }
        if (focusedWindow != null && focusedWindow != window) {
            unfocus(focusedWindow.id);
        }
        if (onFocusChange(id, window, true)) {
            return false;
        }
        window.focused = true;
        focusedWindow = window;
        updateViewLayout(id, window.getLayoutParams());
        return true;
    }

    public final synchronized boolean unfocus(int id) {
        Window window = windows.get(id);
        if (window == null || !window.focused || onFocusChange(id, window, false)) {
            return false;
        }
        window.focused = false;
        if (focusedWindow == window) {
            focusedWindow = null;
        }
        updateViewLayout(id, window.getLayoutParams());
        return true;
    }

    /** Gives window id new size and position (kept inside the display with edge limits). */
    public final synchronized void updateViewLayout(int id, StandOutLayoutParams params) {
        Window window = windows.get(id);
        if (window == null || params == null) {
            return;
        }
        if ((window.flags & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) != 0) {
            params.x = Math.max(0, Math.min(params.x, window.displayWidth - params.width));
            params.y = Math.max(0, Math.min(params.y, window.displayHeight - params.height));
        }
        if (window.focused) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        window.setLayoutParams(params);
        if (window.visibility == Window.VISIBILITY_VISIBLE) {
            getWindowManager().updateViewLayout(window, params);
        }
    }

    /**
     * Size and place of a window. x or y of Integer.MIN_VALUE centres the window on that axis.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public int minWidth, minHeight;

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            this(id, w, h, xpos, ypos, true);
        }

        /** touchable false lets touches pass through the window to what lies below. */
        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, boolean touchable) {
            super(w, h, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | (touchable ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
                    PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            int displayHeight = getResources().getDisplayMetrics().heightPixels;
            x = xpos == Integer.MIN_VALUE ? (displayWidth - w) / 2 : xpos;
            y = ypos == Integer.MIN_VALUE ? (displayHeight - h) / 2 : ypos;
        }

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, int minWidth, int minHeight) {
            this(id, w, h, xpos, ypos);
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }
    }
}
