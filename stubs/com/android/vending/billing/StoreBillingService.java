/*
 * Stand-in for the Play store app's billing service: what the store serves for IABHelper's bind
 * intent. It answers unpaid: nothing is owned and no price is known until a test's own call to
 * setOwned or setPrice says so. Its purchase screen is the store's; the screen's result reaches
 * the app through the activity's onActivityResult.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class StoreBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context mContext;
    private final Set<String> mOwned = new LinkedHashSet<>();
    private final Map<String, String> mPrices = new HashMap<>();

    public StoreBillingService(Context context) {
        mContext = context;
    }

    /** The bind intent that IABHelper uses, for registering this service in its place. */
    public static Intent bindIntent() {
        return new Intent(ACTION_BIND).setPackage(STORE_PACKAGE);
    }

    public void setOwned(String sku) {
        mOwned.add(sku);
    }

    public void setPrice(String sku, String price) {
        mPrices.put(sku, price);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        final ArrayList<String> details = new ArrayList<>();
        for (final String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            final String price = mPrices.get(sku);
            if (price != null) {
                try {
                    // Details carry only productId and price; the store's also carry type, title
                    // and description.
                    details.add(new JSONObject().put("productId", sku).put("price", price)
                            .toString());
                } catch (final JSONException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        final Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (mOwned.contains(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        final Intent purchase = new Intent(ACTION_PURCHASE).setPackage(STORE_PACKAGE)
                .putExtra("productId", sku).putExtra("packageName", packageName);
        final Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        final Bundle bundle = response(RESULT_OK);
        // Only item names are given; the store also returns purchase data and signatures.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned));
        return bundle;
    }

    private static Bundle response(int code) {
        final Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
