package com.sollalor.screenstreamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The device the app starts on, for the start runner and the tests: what a phone has that the
 * app does not bring itself.
 */
public final class TestDevice {

    private TestDevice() { }

    /**
     * Installs Google Play services and the Play Store as a phone has them: current, enabled and
     * signed with Google's certificate (the one that play-services-basement checks them against).
     */
    public static void installPlayServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Signature google = new Signature(googleCertificate());
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** Google's release certificate, as play-services-basement 16.0.1 holds it. */
    private static byte[] googleCertificate() throws Exception {
        Field certificates = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        certificates.setAccessible(true);
        Object certificate = ((Object[]) certificates.get(null))[0];
        for (Class<?> c = certificate.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("getBytes") && m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    return (byte[]) m.invoke(certificate);
                }
            }
        }
        throw new IllegalStateException("no certificate bytes");
    }

    /**
     * Connects the device to a network of the given type (ConnectivityManager.TYPE_WIFI,
     * TYPE_MOBILE), or to none with null.
     */
    public static void setNetwork(Integer type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The view on the screen under root that shows those words, or null. */
    public static View showing(View root, String words) {
        if (root instanceof TextView && root.isShown() && words.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = showing(((ViewGroup) root).getChildAt(i), words);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
