// A plain stand-in for the Play Store's billing service, which can't be had here. It answers as
// for an unpaid user: billing is supported, nothing is owned, and no purchase completes. Only test
// code may call setPaid(true); then getBuyIntent "buys" the item and hands back a BUY_INTENT whose
// intent carries the purchase result extras (RESPONSE_CODE, INAPP_PURCHASE_DATA,
// INAPP_DATA_SIGNATURE), and the item stays owned until consumePurchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class BillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static boolean sPaid = false;

    /** Test-only switch; nothing in the app calls it. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    private final Context mContext;
    private final ArrayList<String> mOwnedSkus = new ArrayList<String>();
    private final ArrayList<String> mOwnedData = new ArrayList<String>();
    private final ArrayList<String> mOwnedSignatures = new ArrayList<String>();
    private final ArrayList<String> mOwnedTokens = new ArrayList<String>();
    private int mOrderCount = 0;

    /** The context is only used to make the BUY_INTENT PendingIntent. */
    public BillingStandIn(Context context) {
        mContext = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        if (!sPaid) {
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }
        if (mOwnedSkus.contains(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return bundle;
        }
        mOrderCount++;
        String token = "standin-token-" + UUID.randomUUID();
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", "STANDIN." + mOrderCount)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = "standin-signature-" + mOrderCount;
        mOwnedSkus.add(sku);
        mOwnedData.add(data);
        mOwnedSignatures.add(signature);
        mOwnedTokens.add(token);

        Intent result = new Intent("com.android.vending.billing.PURCHASE");
        result.setPackage("com.android.vending");
        result.putExtra("RESPONSE_CODE", RESULT_OK);
        result.putExtra("INAPP_PURCHASE_DATA", data);
        result.putExtra("INAPP_DATA_SIGNATURE", signature);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOrderCount, result,
                PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwnedData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
                new ArrayList<String>(mOwnedSignatures));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int i = mOwnedTokens.indexOf(purchaseToken);
        if (i < 0)
            return RESULT_ITEM_NOT_OWNED;
        mOwnedTokens.remove(i);
        mOwnedSkus.remove(i);
        mOwnedData.remove(i);
        mOwnedSignatures.remove(i);
        return RESULT_OK;
    }
}
