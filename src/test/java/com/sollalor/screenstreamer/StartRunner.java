package com.sollalor.screenstreamer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start command: starts the manifest's MAIN/LAUNCHER activity as Android does, lets the
 * start run (main looper, up to 5 s of device time per screen) following each activity it starts,
 * prints each screen reached (activity, visible texts, dialogs, the app's log of the checks) and
 * saves a screenshot of each in target/screens/. The device is on Wi-Fi with Play services installed.
 * <p>
 * {@code mvn -o -B test -Dtest=StartRunner}; with {@code -Dstart.clicks=ButtonAgree,fake_container}
 * the runner then taps those views (resource id names; "android:button1" for a framework id), one
 * after each settled screen, and follows on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    private final File screens = new File("target/screens");
    private final Set<Dialog> seenDialogs = new HashSet<>();
    private int count;
    private int printedLogs;

    @Test
    public void start() throws Exception {
        TestDevice.installPlayServices();
        TestDevice.setNetwork(ConnectivityManager.TYPE_WIFI);
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }

        Application app = RuntimeEnvironment.getApplication();
        // Normal permissions: Android grants them when it installs the app.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<String> clicks = new ArrayDeque<>();
        String wanted = System.getProperty("start.clicks", "");
        if (!wanted.isEmpty()) {
            clicks.addAll(Arrays.asList(wanted.split(",")));
        }
        System.out.println("== launcher: " + intent.getComponent().getClassName());

        Activity activity = launch(intent);
        boolean fresh = true;
        while (activity != null) {
            settle(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A new screen is shown even when it already moved on; after a tap, only what stayed.
            if (fresh || next == null) {
                show(activity);
            }
            if (next == null) {
                if (clicks.isEmpty() || !click(activity, clicks.poll())) {
                    break;
                }
                fresh = false;
                continue;
            }
            activity = launch(next);
            fresh = true;
        }
        System.out.println("== end of the start");
    }

    /** Starts the activity an intent names, or tells where it would go outside the app. */
    private Activity launch(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("-> outside the app: " + intent);
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        System.out.println("-> " + component.getClassName() + " " + intent);
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the activity starts another one, up to 5 s of device time. */
    private void settle(Activity activity) {
        for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("   service started: " + service);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printedLogs < logs.size(); printedLogs++) {
            ShadowLog.LogItem item = logs.get(printedLogs);
            if (item.type >= Log.WARN || item.tag.equals("SplashActivity")) {
                System.out.println("   log " + item.tag + ": " + item.msg);
            }
        }
    }

    private boolean click(Activity activity, String name) {
        Application app = RuntimeEnvironment.getApplication();
        int id = name.startsWith("android:")
                ? app.getResources().getIdentifier(name.substring(8), "id", "android")
                : app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View view = id != 0 ? root.findViewById(id) : null;
            if (view != null && view.isShown()) {
                System.out.println("   tap " + name);
                view.performClick();
                return true;
            }
        }
        System.out.println("   no view to tap: " + name);
        return false;
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== screen " + (count + 1) + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), name);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && seenDialogs.add(dialog)) {
                System.out.println("   dialog " + dialog.getClass().getSimpleName() + ":");
                print(dialog.getWindow().getDecorView());
                save(dialog.getWindow().getDecorView(), name + "-dialog");
            }
        }
    }

    private void print(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        for (String text : texts) {
            System.out.println("   | " + text);
        }
    }

    private void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private void save(View root, String name) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            int width = root.getResources().getDisplayMetrics().widthPixels;
            int height = root.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++count, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file);
    }
}
