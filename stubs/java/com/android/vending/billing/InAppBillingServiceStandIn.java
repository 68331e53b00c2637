// Stands in for Google Play's in-app billing service (bound for the intent
// "com.android.vending.billing.InAppBillingService.BIND"): billing is supported, the four products
// have titles and prices, nothing is ever purchased and every purchase request is refused.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;
    private static final String[][] SKUS = {
            {"prover", "Pro version", "4.99"},
            {"noads", "No ads", "1.99"},
            {"butt", "Butt workout", "0.99"},
            {"aerobic", "Aerobic workout", "0.99"}};

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String[] sku : SKUS) {
                if ("inapp".equals(type) && asked.contains(sku[0])) {
                    details.add(new JSONObject().put("productId", sku[0]).put("title", sku[1])
                            .put("description", sku[1]).put("price", "$" + sku[2])
                            .put("price_amount_micros", Math.round(Double.parseDouble(sku[2]) * 1000000))
                            .put("price_currency_code", "USD").toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Every buy request is refused with BILLING_UNAVAILABLE, whereas Play's service answers
        // with a BUY_INTENT to launch when billing is available.
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Always an empty purchase list with no continuation token, so nothing ever reads as
        // owned.
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
