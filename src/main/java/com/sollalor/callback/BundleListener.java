package com.sollalor.callback;

import android.os.Bundle;

/**
 * 非同步查詢cdn資訊的結果.
 */
public interface BundleListener {
    /**
     * @param statusCode 類似http status code, 0 when the query failed.
     * @param extra 附帶資料.(可能為null)
     */
    void onResult(int statusCode, Bundle extra);
}
