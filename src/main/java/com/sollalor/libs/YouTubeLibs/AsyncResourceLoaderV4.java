package com.sollalor.libs.YouTubeLibs;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Support-library loader that runs loadResourceInBackground off the main thread and hands back a
 * Result: the data on success, or success false and the exception's message when it throws.
 */
abstract class AsyncResourceLoaderV4<T> extends AsyncTaskLoader<AsyncResourceLoaderV4.Result<T>> {

    public static class Result<T> {
        public T data;
        public boolean success;
        public String errorMessage;
    }

    private Result<T> mResult;

    public AsyncResourceLoaderV4(Context context) {
        super(context);
    }

    public abstract T loadResourceInBackground() throws Exception;

    /** Sets success and errorMessage of a load that did not throw. */
    public abstract void updateErrorStateIfApplicable(Result<T> result);

    @Override
    public Result<T> loadInBackground() {
        Result<T> result = new Result<T>();
        try {
            result.data = loadResourceInBackground();
            result.success = true;
            updateErrorStateIfApplicable(result);
        } catch (Exception e) {
            result.success = false;
            result.errorMessage = e.getMessage();
        }
        return result;
    }

    @Override
    public void deliverResult(Result<T> result) {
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
