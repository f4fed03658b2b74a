package com.sollalor.callback;

import android.os.Bundle;
import com.sollalor.callback.ChatChannelChangeListener;
import com.sollalor.callback.ChatEventListener;
import com.sollalor.callback.ICdnStateChangeListener;
import com.sollalor.callback.IConnectionChangeListener;
import com.sollalor.callback.ResultCallback;

/**
 * Binder interface of the CDN control services (the cdn.*ControlService classes), bound by
 * CdnClient. getVersion gives the RTMP address and getEndpoint the page (share) address;
 * setRegion starts and setInterval stops a broadcast; setConfigValue updates a setting;
 * getBundle queries data.
 */
interface CoreCdnInterface {
    void start2();
    void stop();
    void addCallback(IConnectionChangeListener callback);
    void removeCallback(IConnectionChangeListener callback);
    void setRegion(String region);
    void setInterval(long interval);
    String getVersion();
    String getEndpoint();
    void setConfigValue(int key, String value);
    Bundle getBundle(int type);
    void addListener(ICdnStateChangeListener listener);
    void removeListener(ICdnStateChangeListener listener);
    int getStatus();
    void requestWithCallback(int cdn, ResultCallback callback);
    void registerCallback(ResultCallback callback);
    boolean isReady();
    void addEventListener(ChatEventListener listener);
    void removeEventListener(ChatEventListener listener);
    void addChannelListener(ChatChannelChangeListener listener);
    void removeChannelListener(ChatChannelChangeListener listener);
    void subscribe(String channel);
    void unsubscribe(String channel);
}
