// Stand-in for the Google Play billing service interface (an AIDL file, not served by any
// registry). Billing is not available in this build: every query answers that billing is
// unavailable, with empty purchase lists, so nothing counts as paid.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    /** Response code for "billing is not available for this device or account". */
    int RESULT_BILLING_UNAVAILABLE = 3;
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** Gives the service for a binder; in this build always the unpaid service. */
    final class Stub {
        private Stub() {
        }

        /**
         * The binder is ignored, unlike generated AIDL code, which gives null for a null binder
         * and otherwise a proxy to the remote service.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Unpaid();
        }
    }

    /** Billing unavailable; nothing was ever bought. */
    final class Unpaid implements IInAppBillingService {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        /** No purchase flow to start: billing is unavailable. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public IBinder asBinder() {
            // Null here, where an AIDL implementation returns the binder that carries its calls.
            return null;
        }
    }
}
