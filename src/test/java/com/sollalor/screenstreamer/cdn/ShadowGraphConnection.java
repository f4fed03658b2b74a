package com.sollalor.screenstreamer.cdn;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The test host's HTTP stack: the Facebook SDK puts each Graph connection in chunked streaming
 * mode; Android's HttpURLConnection still sends a GET or DELETE, which has no body, but the JDK's
 * one, that Robolectric runs on, refuses it before it leaves. The SDK's connection is opened here
 * as the SDK opens it, only without that mode (robolectric.properties names this shadow).
 */
@Implements(value = GraphRequest.class, isInAndroidSdk = false)
public class ShadowGraphConnection {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent",
                ReflectionHelpers.<String>callStaticMethod(GraphRequest.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
