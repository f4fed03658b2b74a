package com.sollalor.screenstreamer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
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
import android.widget.AdapterView;
import android.widget.TextView;

import com.sollalor.screenstreamer.cdn.CustomControlService;
import com.sollalor.screenstreamer.cdn.FacebookControlService;
import com.sollalor.screenstreamer.cdn.LiveHouseInControlService;
import com.sollalor.screenstreamer.cdn.TwitchControlService;
import com.sollalor.screenstreamer.cdn.UstreamControlService;
import com.sollalor.screenstreamer.cdn.YouTubeControlService;
import com.sollalor.screenstreamer.cdn.YouTubeGamingControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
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

import standin.StandInServer;

/**
 * The start command: starts the manifest's MAIN/LAUNCHER activity as Android does, lets the
 * start run (main looper, up to 5 s of device time per screen) following each activity it starts,
 * prints each screen reached (activity, visible texts, dialogs, the app's log of the checks) and
 * saves a screenshot of each in target/screens/. The device is on Wi-Fi with Play services installed.
 * <p>
 * {@code mvn -o -B test -Dtest=StartRunner}; with {@code -Dstart.clicks=ButtonAgree,fake_container}
 * the runner then takes those steps, one after each settled screen, and follows on: a resource id
 * name taps that view ("android:button1" for a framework id), "text:Custom RTMP" taps what shows
 * those words, "android:text1=rtmp://…" types into that field, "swipe:recycler_view" pages that
 * list on, "back" presses Back and "allow" answers the phone's permission dialog. A screen that
 * closes goes back to the one below it, with its result.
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
        // The services' servers and the config server (stubs/server).
        StandInServer.start();
        // On a phone bindService reaches the service's onBind: each of the app's bound services
        // hands its own binder for its own intent.
        for (Class<? extends Service> type : Arrays.asList(ServiceScreenStreamer.class,
                ServiceCameraStreamer.class, TwitchControlService.class, YouTubeControlService.class,
                YouTubeGamingControlService.class, FacebookControlService.class, UstreamControlService.class,
                LiveHouseInControlService.class, CustomControlService.class)) {
            Intent bind = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    Robolectric.buildService(type, bind).create().get().onBind(bind));
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<String> clicks = new ArrayDeque<>();
        String wanted = System.getProperty("start.clicks", "");
        if (!wanted.isEmpty()) {
            clicks.addAll(Arrays.asList(wanted.split(",")));
        }
        System.out.println("== launcher: " + intent.getComponent().getClassName());

        Activity activity = launch(intent);
        // The screens below the current one, each with the request it waits on (null for none).
        Deque<Activity> callers = new ArrayDeque<>();
        List<Intent> requests = new ArrayList<>();
        boolean fresh = true;
        while (activity != null) {
            settle(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A new screen is shown even when it already moved on; after a tap, only what stayed.
            if (fresh || next == null) {
                show(activity);
            }
            if (next == null && activity.isFinishing() && !callers.isEmpty()) {
                // Back to the screen below; each screen that closed hands its result to the one
                // that started it for one.
                Activity closed = activity;
                do {
                    Intent request = requests.remove(requests.size() - 1);
                    Activity caller = callers.pop();
                    if (request != null) {
                        shadowOf(caller).receiveResult(request, shadowOf(closed).getResultCode(),
                                shadowOf(closed).getResultIntent());
                    }
                    closed = caller;
                } while (closed.isFinishing() && !callers.isEmpty());
                if (closed.isFinishing()) {
                    break;
                }
                System.out.println("<- " + closed.getClass().getName());
                activity = closed;
                fresh = true;
                continue;
            }
            if (next == null) {
                if (clicks.isEmpty() || !click(activity, clicks.poll())) {
                    break;
                }
                fresh = false;
                continue;
            }
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())
                    && "allow".equals(clicks.peek())) {
                // The phone's permission dialog: Allow grants what the activity asked for.
                clicks.poll();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                System.out.println("   allow " + Arrays.toString(request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                fresh = false;
                continue;
            }
            ShadowActivity.IntentForResult forResult;
            do {
                forResult = shadowOf(activity).getNextStartedActivityForResult();
            } while (forResult != null && !forResult.intent.filterEquals(next));
            Activity started = launch(next);
            if (started != null) {
                callers.push(activity);
                requests.add(forResult != null ? next : null);
            }
            activity = started;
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

    /**
     * Runs the main looper until the activity starts another one, up to 5 s of device time (and
     * 1 s of real time, for the app's own threads).
     */
    private void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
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

    /**
     * One step of the phone's user: "name" taps the view of that id name, "text:words" the view
     * showing those words (a list row is tapped as a row), "name=text" types the text into that
     * field, "swipe:name" pages that list on and "back" presses Back.
     */
    private boolean click(Activity activity, String step) {
        Application app = RuntimeEnvironment.getApplication();
        if (step.equals("back")) {
            System.out.println("   back");
            activity.onBackPressed();
            return true;
        }
        boolean swipe = step.startsWith("swipe:");
        String name = swipe ? step.substring(6) : step;
        String typed = null;
        if (!name.startsWith("text:") && name.contains("=")) {
            typed = name.substring(name.indexOf('=') + 1);
            name = name.substring(0, name.indexOf('='));
        }
        int id = name.startsWith("android:")
                ? app.getResources().getIdentifier(name.substring(8), "id", "android")
                : app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View view = name.startsWith("text:") ? TestDevice.showing(root, name.substring(5))
                    : id != 0 ? root.findViewById(id) : null;
            if (view != null && view.isShown()) {
                System.out.println("   " + (swipe ? "swipe " + name
                        : (typed != null ? "type " : "tap ") + step));
                if (swipe) {
                    view.scrollBy(view.getWidth(), 0);
                } else if (typed != null) {
                    ((TextView) view).setText(typed);
                } else {
                    tap(view);
                }
                return true;
            }
        }
        System.out.println("   no view for: " + step);
        return false;
    }

    /** A tap lands on the first clickable view under the finger, or on the list row holding it. */
    private static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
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
