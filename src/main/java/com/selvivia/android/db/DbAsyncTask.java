/*
 * Runs a DbRequest's performDbOperation on a background thread, then passes the result to that
 * request's publish on the UI thread.
 */
package com.selvivia.android.db;

import android.os.AsyncTask;

public class DbAsyncTask<T, F> extends AsyncTask<DbRequest<T, F>, Void, F> {
	
	private DbRequest<T, F> request;
	
	@Override
	protected F doInBackground(DbRequest<T, F>... params) {
		// Only the first request is used; any others passed in are ignored.
		this.request = params[0];
		return request.performDbOperation();
	}
	
	@Override
	protected void onPostExecute(F result) {
		request.publish(result);
	}

}
