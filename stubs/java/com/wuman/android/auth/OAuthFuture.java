/*
 * Stand-in for android-oauth-client (com.wuman.android.auth), which no registry serves: a plain
 * sign-in helper with only the members this app calls or implements.
 */
package com.wuman.android.auth;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** The result of an {@link OAuthManager} task that runs on a worker thread. */
public class OAuthFuture<T> {
    private final Future<T> future;

    OAuthFuture(Future<T> future) {
        this.future = future;
    }

    /** Blocks until the task is done; must not be called on the main thread. */
    public T getResult() throws IOException {
        try {
            return future.get();
        } catch (InterruptedException e) {
            throw new IOException("interrupted", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException(e.getCause());
        }
    }
}
