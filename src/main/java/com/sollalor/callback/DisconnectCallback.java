package com.sollalor.callback;

/**
 * 取消與該CDN連線結果的接口.
 */
public interface DisconnectCallback {
    /**
     * Disconnected.
     */
    void onDisconnected();
}
