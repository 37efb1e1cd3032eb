/*
 * Callback for a DbRequest's result. DbAsyncTask calls it from onPostExecute, so it runs on the UI
 * thread.
 */
package com.selvivia.android.db;

public interface DbResultListener<T> {
    void onDbResult(T result);
}
