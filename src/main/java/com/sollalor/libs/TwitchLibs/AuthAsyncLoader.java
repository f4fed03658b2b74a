package com.sollalor.libs.TwitchLibs;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Support-library loader that runs loadData off the main thread and hands back an AuthResult:
 * applyResult judges a load that did not throw; a thrown exception gives success false and its
 * message.
 */
abstract class AuthAsyncLoader<T> extends AsyncTaskLoader<AuthAsyncLoader.AuthResult<T>> {

    public static class AuthResult<T> {
        public T result;
        public boolean success;
        public String error;
    }

    private AuthResult<T> mResult;

    public AuthAsyncLoader(Context context) {
        super(context);
    }

    public abstract T loadData() throws Exception;

    /** Sets success and error of a load that did not throw. */
    public abstract void applyResult(AuthResult<T> result);

    @Override
    public AuthResult<T> loadInBackground() {
        AuthResult<T> result = new AuthResult<T>();
        try {
            result.result = loadData();
            result.success = true;
            applyResult(result);
        } catch (Exception e) {
            result.success = false;
            result.error = e.getMessage();
        }
        return result;
    }

    @Override
    public void deliverResult(AuthResult<T> result) {
        if (isReset()) {
            return;
        }
        mResult = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mResult = null;
    }
}
