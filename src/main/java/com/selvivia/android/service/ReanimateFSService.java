/*
 * Restores previously purchased filters: the service receives serialized FSInfo records as intent
 * extras, verifies each one with the server through a blocking request, and stores every filter
 * the server returns in the local database. While it runs it raises the shared
 * App.RESTORE_IN_PROGRESS flag. If at least one item was restored, it hands off to
 * FetchRemoteFiltersService with the AFTER_RESTORE extra and leaves the flag set; otherwise it
 * clears the flag itself. Each failed item posts a permanent SelviviaError on the EventBus, but
 * the loop goes on to the next item.
 */
package com.selvivia.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.db.requests.insert.InsertFSDbRequest;
import com.selvivia.android.gesture.cream.FSInfo;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.server.responses.SelviviaError;
import com.selvivia.android.volley.toolbox.RequestFuture;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;

public class ReanimateFSService extends IntentService {

    private List<FSInfo> mItems;
    private IInAppBillingService mService;

    public ReanimateFSService() {
        super("ReanimateFSService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The flag is set before any work so other code can see a restore is running; it is
        // cleared here only in reanimate's no-result branch.
        App.RESTORE_IN_PROGRESS = true;
        mItems = getItemsFromIntent(intent);
        reanimate();
    }

    private List<FSInfo> getItemsFromIntent(Intent intent) {
        List<FSInfo> infoItems= new ArrayList<FSInfo>();
        // Every extra, whatever its key, is cast to FSInfo, so the intent must carry nothing else;
        // an intent with no extras gives an empty list, and reanimate then just clears the flag.
        if (intent.getExtras() != null && !intent.getExtras().keySet().isEmpty()) {
            for (String key : intent.getExtras().keySet()) {
                infoItems.add( (FSInfo) intent.getSerializableExtra(key));
            }
        }
        return infoItems;
    }

    private void reanimate() {
        List<FetchRemoteFiltersResponse> fsItems = new ArrayList<FetchRemoteFiltersResponse>();
        boolean itemReanimated = false;
        for (FSInfo item : mItems) {
            try {
                RequestFuture<JSONArray> future = App.getApiController().verifyProduct(item);
                // Blocks the IntentService worker thread until the verify request returns.
                JSONArray obj = future.get();
                java.lang.reflect.Type t = new TypeToken<List<FetchRemoteFiltersResponse>>() {
                }.getType();
                List<FetchRemoteFiltersResponse> response = new Gson().fromJson(obj.toString(), t);

                // Example: with three items where the second throws, one error is posted, items
                // one and three are inserted if their responses are non-empty, and itemReanimated
                // ends true so the fetch service still starts.
                if (response != null && response.size() > 0) {
                    for (int i = 0; i < response.size(); i++) {
                        App.getInstance().executeDbRequest(new InsertFSDbRequest(response.get(i)));
                    }
                    itemReanimated = true;
                }

            } catch (JSONException e) {
                Crashlytics.logException(e);
                launchError();
            } catch (InterruptedException e) {
                launchError();
                Crashlytics.logException(e);
            } catch (ExecutionException e) {
                Crashlytics.logException(e);
                launchError();
            }
        } // end for loop


        if (itemReanimated) {
            Intent i = new Intent(this, FetchRemoteFiltersService.class);
            i.putExtra(FetchRemoteFiltersService.AFTER_RESTORE, true);
            startService(i);
        } else {
            App.RESTORE_IN_PROGRESS = false;
        }
    }



    private static void launchError() {
        SelviviaError error = new SelviviaError();
        error.perm = true;
        error.message = App.getInstance().getString(R.string.general_contact_error_message);
        EventBus.getDefault().post(error);
    }


    public static class RestoreCompleteEvent { }

}
