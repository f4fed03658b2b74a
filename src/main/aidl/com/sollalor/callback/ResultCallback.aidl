package com.sollalor.callback;

import android.os.Bundle;

/**
 * Result of a CoreCdnInterface request: a status code like an HTTP status, with optional data.
 */
interface ResultCallback {
    void onResult(int statusCode, in Bundle extra);
}
