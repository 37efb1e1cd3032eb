/*
 * Runs the filter store. onCreate binds to the Play billing service, requests the product list and
 * reads the owned product ids from the local database, and ProductAdapter combines both into rows.
 * A purchase goes from the buy intent to the purchase screen, then onActivityResult, server
 * verification in VerifyListener, and StoreFiltersTask, which saves the returned filters and
 * starts FetchRemoteFiltersService; FSCompleteEvent then reports success. A restore collects every
 * owned purchase into one intent for ReanimateFSService and waits for RestoreCompleteEvent.
 * Callbacks that can outlive the screen reach it through WeakReferences and skip UI work once it
 * is gone.
 */
package com.selvivia.android.gesture.cream;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.server.responses.FSResponse;
import com.selvivia.android.model.server.responses.SelviviaError;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.service.FetchRemoteFiltersService;
import com.selvivia.android.service.ReanimateFSService;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.volley.VolleyError;
import com.selvivia.android.volley.toolbox.NetworkImageView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The filter store: lists the filters and filter packs on sale, buys one through Play billing and
 * restores earlier purchases. A filter is only ever granted after the server has verified a
 * signed purchase (FSInfo); without billing nothing can be bought.
 */
public class FSActivity extends BaseActivity {

    /**
     * Extra key under which launch passes the origin screen.
     */
    private static final String SOURCE_KEY = "fs_source_key";
    /**
     * The package is set because bindService rejects implicit intents on current Android.
     */
    private static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BILLING_PACKAGE = "com.android.vending";
    /**
     * In-app billing API version passed to every billing call.
     */
    private static final int BILLING_API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Billing replies use 0 for success; every other code is treated as failure here.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Bundle and intent keys of the in-app billing version 3 interface.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Lets onActivityResult tell the purchase screen's result from any other.
     */
    private static final int REQUEST_PURCHASE = 1001;

    /**
     * Null until the connection callback arrives, and null again after a disconnect or onDestroy;
     * every billing call checks it through isBillingReady.
     */
    private IInAppBillingService mBillingService;
    /**
     * Remembers whether bindService succeeded, so onDestroy only unbinds a live binding.
     */
    private boolean mBillingBound;
    /**
     * Origin screen for analytics, taken from the launch extra or from the deep link.
     */
    private String mSource;
    private View mLoadingView;
    private TextView mEmptyView;
    private ProductAdapter mAdapter;

    private final ServiceConnection mBillingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Arrives asynchronously after bindService, so a tap made before it arrives gets the
            // billing-unavailable message.
            mBillingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }
    };

    /**
     * Opens the store; source names the screen it was opened from, for analytics.
     */
    public static void launch(Activity activity, String source) {
        Intent intent = new Intent(activity, FSActivity.class);
        intent.putExtra(SOURCE_KEY, source);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fs);
        mSource = getIntent().getStringExtra(SOURCE_KEY);
        // The launch extra wins; the link is only read when no extra was given.
        if (mSource == null && getIntent().getData() != null) {
            // Opened from a selvivia://shop link: the link names the screen it came from.
            mSource = getIntent().getData().getQueryParameter("origin_name");
        }
        App.getInstance().trackScreenName("Filter Store");
        HHAnalytics.trackFSOpenEventWithOrigin(mSource);

        mLoadingView = findViewById(R.id.fs_loading);
        mEmptyView = (TextView) findViewById(R.id.fs_empty);
        ListView list = (ListView) findViewById(R.id.fs_list);
        mAdapter = new ProductAdapter(this);
        list.setAdapter(mAdapter);
        findViewById(R.id.fs_restore_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePurchases();
            }
        });
        findViewById(R.id.fs_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent bind = new Intent(BILLING_BIND_ACTION);
        bind.setPackage(BILLING_PACKAGE);
        // False when no billing app could be bound; products still list, but buying and restoring
        // show billing-unavailable.
        mBillingBound = bindService(bind, mBillingConnection, Context.BIND_AUTO_CREATE);

        // The spinner stays until the product list arrives or fails.
        showLoading(true);
        // The listener holds this screen weakly, so a response after finish does not touch dead
        // views.
        App.getApiController().getProducts(new ProductsListener(this), 0);
        // Runs alongside the product request; whichever finishes second redraws the list again
        // with both.
        new LoadOwnedTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only what was bound, and clears the service so no later call uses a dead binder.
        if (mBillingBound) {
            unbindService(mBillingConnection);
            mBillingBound = false;
        }
        mBillingService = null;
        super.onDestroy();
    }

    private void showLoading(boolean loading) {
        // The spinner stays up while a restore runs, even when asked to hide; e.g. products
        // arriving mid-restore leave it visible.
        mLoadingView.setVisibility(loading || App.RESTORE_IN_PROGRESS ? View.VISIBLE : View.GONE);
    }

    private void showMessage(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
    }

    /**
     * True only when Play billing is connected and supports in-app items.
     */
    private boolean isBillingReady() {
        if (mBillingService == null) {
            return false;
        }
        try {
            // A single call to the billing service; a RemoteException counts as not ready and is
            // logged.
            return mBillingService.isBillingSupported(BILLING_API_VERSION, getPackageName(),
                    ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
        } catch (RemoteException e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Starts the store's purchase screen for the product; the result comes to onActivityResult.
     */
    private void buy(FetchRemoteFiltersResponse product) {
        if (!isBillingReady()) {
            showMessage(R.string.fs_billing_unavailable);
            return;
        }
        try {
            // The last argument is the developer payload, which is not used here.
            Bundle buyBundle = mBillingService.getBuyIntent(BILLING_API_VERSION, getPackageName(),
                    product.product_id, ITEM_TYPE_INAPP, null);
            PendingIntent pendingIntent = buyBundle.getParcelable(BUY_INTENT);
            // A nonzero code, such as one for an item already owned, or a missing intent ends here
            // with the failure message.
            if (buyBundle.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                showMessage(R.string.fs_purchase_failed);
                return;
            }
            // The fill-in intent is empty and the three zeros set no intent flags.
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Crashlytics.logException(e);
            showMessage(R.string.fs_purchase_failed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the base class, which has already run above.
        if (requestCode != REQUEST_PURCHASE) {
            return;
        }
        // Only a completed purchase carrying signed purchase data goes on to verification.
        if (resultCode != RESULT_OK || data == null
                || data.getIntExtra(RESPONSE_CODE, -1) != BILLING_RESPONSE_RESULT_OK
                || data.getStringExtra(INAPP_PURCHASE_DATA) == null) {
            showMessage(R.string.fs_purchase_failed);
            return;
        }
        // Purchase data and signature go to the server together; the purchase's product_id becomes
        // the pack id used after verification.
        FSInfo info = new FSInfo(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
        // The spinner stays up until VerifyListener or StoreFiltersTask hides it.
        showLoading(true);
        App.getApiController().verifyProductAsync(info, new VerifyListener(this, info.product_id));
    }

    /**
     * Asks the store for everything bought on this account and has ReanimateFSService verify it
     * with the server.
     */
    private void restorePurchases() {
        if (!isBillingReady()) {
            showMessage(R.string.fs_billing_unavailable);
            return;
        }
        Intent restore = new Intent(this, ReanimateFSService.class);
        // count numbers the extras fs_0, fs_1 and so on across all pages, so keys never collide
        // between pages.
        int count = 0;
        String continuationToken = null;
        try {
            // Pages through owned items until a reply has no continuation token. Example: pages of
            // 3 and 2 purchases give extras fs_0 to fs_4 and a count of 5.
            do {
                Bundle owned = mBillingService.getPurchases(BILLING_API_VERSION, getPackageName(),
                        ITEM_TYPE_INAPP, continuationToken);
                // One failing page abandons the whole restore, and nothing gathered so far is
                // sent.
                if (owned.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) {
                    showMessage(R.string.fs_billing_unavailable);
                    return;
                }
                ArrayList<String> purchases = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                if (purchases != null && signatures != null) {
                    // Pairs purchase data with signatures by index; if the lists differ in length,
                    // the extra entries of the longer one are dropped.
                    for (int i = 0; i < purchases.size() && i < signatures.size(); i++) {
                        restore.putExtra("fs_" + count++, new FSInfo(purchases.get(i), signatures.get(i)));
                    }
                }
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (continuationToken != null);
        } catch (RemoteException e) {
            Crashlytics.logException(e);
            showMessage(R.string.fs_billing_unavailable);
            return;
        }
        // With no owned purchases, nothing is started and the spinner is left as it was.
        if (count == 0) {
            showMessage(R.string.fs_nothing_to_restore);
            return;
        }
        // Set before showLoading, so later showLoading(false) calls keep the spinner up until the
        // flag is cleared.
        App.RESTORE_IN_PROGRESS = true;
        showLoading(true);
        startService(restore);
    }

    private void onProducts(FSResponse response) {
        // Packs are listed before single filters.
        List<FetchRemoteFiltersResponse> products = new ArrayList<>();
        // A null response or null lists give an empty store, so the empty message shows.
        if (response != null) {
            if (response.filter_packs != null) {
                products.addAll(response.filter_packs);
            }
            if (response.filters != null) {
                products.addAll(response.filters);
            }
        }
        mAdapter.setProducts(products);
        mEmptyView.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
        showLoading(false);
    }

    private void onProductsError() {
        // On error a list already shown stays; the empty message only appears when there is
        // nothing to show.
        mEmptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        showLoading(false);
    }

    /**
     * Posted by FetchRemoteFiltersService; logs the purchase with this screen's origin, then
     * reloads owned ids so the new item reads as owned.
     */
    public void onEventMainThread(FetchRemoteFiltersService.FSCompleteEvent event) {
        HHAnalytics.trackFSExchangeEventWithOrigin(HHAnalytics.HHAnalyticsMixpanelEventFSPurchased, mSource);
        showMessage(R.string.fs_purchase_complete);
        new LoadOwnedTask(this).execute();
    }

    public void onEventMainThread(ReanimateFSService.RestoreCompleteEvent event) {
        // Removed from the sticky store so it is not delivered again to this screen or to a later
        // one.
        EventBus.getDefault().removeStickyEvent(event);
        showLoading(false);
        showMessage(R.string.fs_restore_complete);
        new LoadOwnedTask(this).execute();
    }

    @Override
    public void onEventMainThread(SelviviaError error) {
        // The base handling runs first, then the spinner is hidden, unless a restore is still
        // running.
        super.onEventMainThread(error);
        showLoading(false);
    }

    /**
     * Holds the screen weakly; a response that arrives after the screen is collected is dropped.
     */
    private static class ProductsListener implements ResponseListener<FSResponse> {
        private final WeakReference<FSActivity> mActivityRef;

        ProductsListener(FSActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(FSResponse response) {
            if (mActivityRef.get() != null) {
                mActivityRef.get().onProducts(response);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mActivityRef.get() != null) {
                mActivityRef.get().onProductsError();
            }
        }
    }

    /**
     * Gets the server's verdict on a new purchase: the filters it unlocks, or nothing.
     */
    private static class VerifyListener implements ResponseListener<List<FetchRemoteFiltersResponse>> {
        private final WeakReference<FSActivity> mActivityRef;
        private final String mPackId;

        VerifyListener(FSActivity activity, String packId) {
            mActivityRef = new WeakReference<>(activity);
            mPackId = packId;
        }

        @Override
        public void onResponse(List<FetchRemoteFiltersResponse> filters) {
            FSActivity activity = mActivityRef.get();
            // A null or empty list means the server granted nothing, so nothing is stored.
            if (filters == null || filters.isEmpty()) {
                if (activity != null) {
                    activity.showLoading(false);
                    activity.showMessage(R.string.fs_purchase_failed);
                }
                return;
            }
            // Runs even when the screen is gone: the filters are stored and the download started
            // regardless, and only the UI updates are skipped.
            new StoreFiltersTask(filters, mPackId, activity).execute();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            FSActivity activity = mActivityRef.get();
            if (activity != null) {
                activity.showLoading(false);
                activity.showMessage(R.string.fs_purchase_failed);
            }
        }
    }

    /**
     * Stores the verified filters, then has FetchRemoteFiltersService download their assets.
     */
    private static class StoreFiltersTask extends AsyncTask<Void, Void, Void> {
        private final List<FetchRemoteFiltersResponse> mFilters;
        private final String mPackId;
        private final WeakReference<FSActivity> mActivityRef;

        StoreFiltersTask(List<FetchRemoteFiltersResponse> filters, String packId, FSActivity activity) {
            mFilters = filters;
            mPackId = packId;
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; each verified filter is saved through insertFS.
            for (FetchRemoteFiltersResponse filter : mFilters) {
                App.getDatabaseHelper().insertFS(filter);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Started on the application context, so it runs even if the store has closed; the
            // extras carry the purchase flag and the pack id.
            Intent fetch = new Intent(App.getInstance(), FetchRemoteFiltersService.class);
            fetch.putExtra(FetchRemoteFiltersService.AFTER_PURCHASE, true);
            fetch.putExtra(FetchRemoteFiltersService.PACKID, mPackId);
            App.getInstance().startService(fetch);
            FSActivity activity = mActivityRef.get();
            if (activity != null) {
                activity.showLoading(false);
                new LoadOwnedTask(activity).execute();
            }
        }
    }

    /**
     * Reads the product ids of the filters stored as bought, so their rows show as owned.
     */
    private static class LoadOwnedTask extends AsyncTask<Void, Void, Set<String>> {
        private final WeakReference<FSActivity> mActivityRef;

        LoadOwnedTask(FSActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        protected Set<String> doInBackground(Void... params) {
            // Empty when nothing is stored, so every row then reads as buyable.
            Set<String> owned = new HashSet<>();
            List<FetchRemoteFiltersResponse> saved = App.getDatabaseHelper().getAllFS();
            if (saved != null) {
                for (FetchRemoteFiltersResponse filter : saved) {
                    // Filters without a product id cannot be matched to a row, so they are
                    // skipped.
                    if (filter.product_id != null) {
                        owned.add(filter.product_id);
                    }
                }
            }
            return owned;
        }

        @Override
        protected void onPostExecute(Set<String> owned) {
            if (mActivityRef.get() != null) {
                // Replaces the owned set as a whole and redraws the list.
                mActivityRef.get().mAdapter.setOwned(owned);
            }
        }
    }

    /**
     * One row per product: thumbnail, name and a buy button, which reads as owned once bought.
     */
    private static class ProductAdapter extends BaseAdapter {
        private final FSActivity mActivity;
        private final LayoutInflater mInflater;
        private List<FetchRemoteFiltersResponse> mProducts = new ArrayList<>();
        private Set<String> mOwned = new HashSet<>();

        ProductAdapter(FSActivity activity) {
            mActivity = activity;
            mInflater = LayoutInflater.from(activity);
        }

        void setProducts(List<FetchRemoteFiltersResponse> products) {
            mProducts = products;
            notifyDataSetChanged();
        }

        void setOwned(Set<String> owned) {
            mOwned = owned;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public Object getItem(int position) {
            return mProducts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever setProducts replaces the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; every view in the row is set again below, so nothing carries over
            // from an earlier product.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fs_product_row, parent, false);
            }
            final FetchRemoteFiltersResponse product = mProducts.get(position);
            NetworkImageView image = (NetworkImageView) convertView.findViewById(R.id.fs_product_image);
            TextView name = (TextView) convertView.findViewById(R.id.fs_product_name);
            Button buy = (Button) convertView.findViewById(R.id.fs_buy_button);
            image.setImageUrl(product.watermark_thumb, App.getApiController().getLegacyImageLoader());
            name.setText(product.name);
            // A product without an id never reads as owned, and its button stays disabled because
            // it cannot be bought.
            boolean owned = product.product_id != null && mOwned.contains(product.product_id);
            buy.setText(owned ? R.string.fs_owned : R.string.fs_buy);
            buy.setEnabled(!owned && product.product_id != null);
            // A new listener on each bind captures this row's product, so a recycled view buys the
            // product it now shows.
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.buy(product);
                }
            });
            return convertView;
        }
    }
}
