/*
 * Base class for a background database call. Subclasses implement performDbOperation, execute
 * queues this request on AsyncTask's shared thread pool through DbAsyncTask, and publish hands the
 * result to the listener.
 */
package com.selvivia.android.db;

import android.os.AsyncTask;

public abstract class DbRequest<T, F> {

    protected final DbResultListener<F> mResultListener;
    protected final T mData;

    public DbRequest(T data, DbResultListener<F> listener) {
        mData = data;
        mResultListener = listener;
    }

    public abstract F performDbOperation();

    public void execute() {
        DbAsyncTask<T, F> task = new DbAsyncTask<>();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    public void publish(F result) {
        // With a null listener the result is simply dropped.
        if (mResultListener != null) {
            mResultListener.onDbResult(result);
        }
    }
}
