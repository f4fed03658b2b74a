package com.sollalor.screenstreamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Wraps the private "preferenceKey" file. With a null context, loads return zeros or false and
 * saves do nothing.
 */
public class PreferenceStore {

    private final SharedPreferences prefs;
    private final Context context;

    private PreferenceStore(Context context) {
        this.context = context;
        if (this.context != null) {
            prefs = this.context.getSharedPreferences("preferenceKey", Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }
    }

    /**
     * Each call makes a new wrapper; all share one file, so state lives in the preferences, not
     * the object.
     */
    public static PreferenceStore getInstance(Context context) {
        return new PreferenceStore(context);
    }

    SmallPosition loadSmallPosition() {
        if (this.prefs != null) {
            // Missing keys read as 0, so an unsaved position looks the same as a saved (0, 0).
            int x = prefs.getInt("small_x", 0);
            int y = prefs.getInt("small_y", 0);
            return new SmallPosition(x, y);
        }
        return new SmallPosition(0, 0);
    }

    void saveSmallPosition(int x, int y) {
        final SmallPosition smallP = new SmallPosition(x, y);
        this.persistSmallPosition(smallP);
    }

    private void persistSmallPosition(final SmallPosition smallP) {
        if (smallP != null) {
            if (this.prefs != null) {
                Editor editor = this.prefs.edit();
                editor.putInt("small_x", smallP.smallX);
                editor.putInt("small_y", smallP.smallY);
                // apply updates memory at once and writes to disk in the background, so later
                // loads from any instance see the change.
                editor.apply();
            }
        }
    }

    static class SmallPosition {
        public int smallX;
        public int smallY;

        SmallPosition(int smallX, int smallY) {
            this.smallX = smallX;
            this.smallY = smallY;
        }
    }

    public CameraSize loadCameraSize() {
        if (this.prefs != null) {
            int x = prefs.getInt("camera_width", 0);
            int y = prefs.getInt("camera_height", 0);
            return new CameraSize(x, y);
        }
        return new CameraSize(0, 0);
    }

    public void saveCameraSize(int width, int height) {
        final CameraSize cameraSize = new CameraSize(width, height);
        this.persistCameraSize(cameraSize);
    }

    private void persistCameraSize(final CameraSize cameraSize) {
        if (cameraSize != null) {
            if (this.prefs != null) {
                // Both values go through one editor, so they are applied together.
                Editor editor = this.prefs.edit();
                editor.putInt("camera_width", cameraSize.width);
                editor.putInt("camera_height", cameraSize.height);
                editor.apply();
            }
        }
    }

    public static class CameraSize {
        public int width;
        public int height;

        CameraSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public CameraPosition loadCameraPosition() {
        if (this.prefs != null) {
            int x = prefs.getInt("camera_x", 0);
            int y = prefs.getInt("camera_y", 0);
            return new CameraPosition(x, y);
        }
        return new CameraPosition(0, 0);
    }

    void saveCameraPosition(int x, int y) {
        final CameraPosition cameraPos = new CameraPosition(x, y);
        this.persistCameraPosition(cameraPos);
    }

    private void persistCameraPosition(final CameraPosition cameraPos) {
        if (cameraPos != null) {
            if (this.prefs != null) {
                Editor editor = this.prefs.edit();
                editor.putInt("camera_x", cameraPos.positionX);
                editor.putInt("camera_y", cameraPos.positionY);
                editor.apply();
            }
        }
    }

    public static class CameraPosition {
        public int positionX;
        public int positionY;

        CameraPosition(int x, int y) {
            this.positionX = x;
            this.positionY = y;
        }
    }
    
    boolean isLargeSizeShown() {
        boolean isLargeSizeShown = false;
        if (this.prefs != null) {
            isLargeSizeShown = this.prefs.getBoolean("show_large_size", false);
        }
        return isLargeSizeShown;
    }

    /**
     * Only ever stores true; this class has no path that clears the flag.
     */
    void showLargeSize() {
        this.persistLargeSize(true);
    }

    private void persistLargeSize(boolean isShown) {
        if (this.prefs != null) {
            Editor editor = this.prefs.edit();
            editor.putBoolean("show_large_size", isShown);
            editor.apply();
        }
    }
  
}
