/*
 * Callback that receives a database result together with the ID of its request.
 */
package com.selvivia.android.utils.references;

public interface DbRequestCompleteListener {

    public void onDbResult(Object result, String ID);
}
