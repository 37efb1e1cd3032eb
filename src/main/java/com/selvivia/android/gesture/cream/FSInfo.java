/*
 * Wraps one store purchase. The constructor keeps the raw JSON and signature untouched and copies
 * four fields out of that JSON, so the object carries both the signed text and its parsed parts.
 */
package com.selvivia.android.gesture.cream;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A filter-store purchase, handed to ReanimateFSService as an intent extra and sent to the
 * server as the body of a purchase verification. Built from the store's signed purchase data;
 * the server checks the signature before it hands out any filter.
 */
public class FSInfo implements Serializable {

    /**
     * Fixed, so a serialized copy still reads back after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    public String product_id;
    public String order_id;
    public String purchase_token;
    public String package_name;
    /** The signed purchase JSON exactly as the store returned it. */
    public String purchase_data;
    public String signature;

    public FSInfo(String purchaseData, String signature) {
        this.purchase_data = purchaseData;
        this.signature = signature;
        try {
            // Parsing is the only step here that can throw, so on failure all four parsed fields
            // stay null.
            JSONObject purchase = new JSONObject(purchaseData);
            product_id = purchase.optString("productId", null);
            order_id = purchase.optString("orderId", null);
            purchase_token = purchase.optString("purchaseToken", null);
            package_name = purchase.optString("packageName", null);
        } catch (JSONException | NullPointerException e) {
            // Unreadable purchase data keeps only the raw fields; the server rejects it.
        }
    }
}
