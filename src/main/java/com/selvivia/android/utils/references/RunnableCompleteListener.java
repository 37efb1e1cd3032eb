/*
 * Callback invoked when a runnable finishes, passing its ID and its result.
 */
package com.selvivia.android.utils.references;

public interface RunnableCompleteListener<T> {

    public void onRunableComplete(String ID, T result);
}
