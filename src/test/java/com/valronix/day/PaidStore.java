/*
 * Answers in-app billing calls in-process as if the user always pays. getBuyIntent records a new
 * purchase and returns a PendingIntent whose intent carries the purchase result. getPurchases
 * reports every recorded purchase not yet consumed, and consumePurchase removes one by its token.
 * Buying an item that is already owned fails with code 7 until that purchase is consumed.
 */
package com.valronix.day;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Test code only: a store whose user pays, bound through Host in place of the unpaid stand-in.
 * getBuyIntent "buys" the item and hands back a BUY_INTENT whose intent carries the purchase
 * result extras (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE); the item stays owned
 * until consumePurchase.
 */
public class PaidStore extends IInAppBillingService.Stub {
    private final Context context;
    /**
     * Parallel lists: entry i of each belongs to one purchase. Every add and remove touches all
     * four, which keeps the indices aligned.
     */
    private final ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(),
            signatures = new ArrayList<>(), tokens = new ArrayList<>();
    /**
     * Numbers the orderId and signature and serves as the PendingIntent request code. Because
     * PendingIntent matching ignores extras, a distinct code keeps a later purchase from reusing
     * an earlier intent.
     */
    private int orders = 0;

    public PaidStore(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // 0 is the billing API's OK code, returned for every type and version.
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (skus.contains(sku)) {
            bundle.putInt("RESPONSE_CODE", 7); // already owned
            return bundle;
        }
        orders++;
        // A random token identifies exactly this purchase for consumePurchase.
        String token = "paid-token-" + UUID.randomUUID(), purchase, signature = "paid-signature-" + orders;
        try {
            // purchaseState 0 means purchased. The developer payload is echoed back so the app can
            // match it to its request.
            purchase = new JSONObject().put("orderId", "PAID." + orders).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        skus.add(sku);
        data.add(purchase);
        signatures.add(signature);
        tokens.add(token);
        Intent result = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, result, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // Copies are handed out so the caller cannot change the store's lists.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(skus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(data));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Tokens are random, so indexOf finds the single matching purchase.
        int i = tokens.indexOf(purchaseToken);
        if (i < 0) return 8; // not owned
        tokens.remove(i);
        skus.remove(i);
        data.remove(i);
        signatures.remove(i);
        return 0;
    }
}
