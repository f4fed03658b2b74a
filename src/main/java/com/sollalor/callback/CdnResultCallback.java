package com.sollalor.callback;

/**
 * 回傳CDN結果的接口.
 */
public interface CdnResultCallback {
    /**
     * 回傳類似http status code(以下簡稱statusCode)的狀態碼 + 附帶資料.
     *
     * @param statusCode statusCode 類似http status code.
     * @param data 附帶資料.(可能為null)
     */
    void onResult(int statusCode, String data);
}
