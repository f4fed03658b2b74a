package com.sollalor.callback;

/**
 * 該CDN連線結果的接口，發起連線之後返回為成功與否的結果.
 */
public interface ConnectCallback {
    /**
     * Connected.
     */
    void onConnected();

    /**
     * Connect failed.
     */
    void onConnectFailed();
}
