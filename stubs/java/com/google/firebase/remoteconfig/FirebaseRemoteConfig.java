/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which no package registry
 * serves. A fetch asks the config server (the services' stand-in, stubs/server) for the project's
 * entries; activateFetched makes them the values. A key the server does not set reads the default
 * the app set from its XML defaults resource (<defaultsMap><entry><key/><value/>). A fetch that
 * can't reach the server fails.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private static final String FETCH_URL =
            "https://firebaseremoteconfig.googleapis.com/v1/projects/%s/namespaces/firebase:fetch";

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private final Executor network = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Thread(command, "RemoteConfigFetch").start();
        }
    };
    private FirebaseRemoteConfigSettings settings =
            new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() { }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    /** Reads the defaults from an XML resource of the application, as the real library does. */
    public void setDefaults(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try {
            XmlResourceParser parser = applicationContext().getResources().getXml(resourceId);
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    else if ("value".equals(tag)) value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            parser.close();
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "unable to read defaults: " + e.getMessage());
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(values);
        }
    }

    /** Fetches the project's entries off the main thread; the task fails without the server. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // cacheExpirationSeconds is ignored here, so every call goes to the server. The library
        // instead serves values fetched within that many seconds from its cache.
        return Tasks.call(network, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The project in the fetch URL is the app's package name, whereas the library's
                // request names the app's Firebase project.
                String project = applicationContext().getPackageName();
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(String.format(FETCH_URL, project)).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.getOutputStream().write("{}".getBytes("UTF-8"));
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("config fetch: HTTP " + connection.getResponseCode());
                }
                String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                JSONObject entries = new JSONObject(body).optJSONObject("entries");
                Map<String, String> values = new HashMap<>();
                if (entries != null) {
                    for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        values.put(key, entries.getString(key));
                    }
                }
                synchronized (FirebaseRemoteConfig.this) {
                    fetched = values;
                }
                return null;
            }
        });
    }

    /** Makes the last fetched entries the values; false when nothing was fetched since. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null ? value : "";
    }

    private static Context applicationContext() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
    }
}
