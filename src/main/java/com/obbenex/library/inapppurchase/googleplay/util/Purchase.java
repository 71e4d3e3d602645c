/*
 * Parses one purchase record from the store's purchase-data JSON and keeps the raw text and
 * signature as received. It exposes the product id, order id and purchase token.
 */
package com.obbenex.library.inapppurchase.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the Play Store reports it: its purchase data JSON and the store's signature of it.
 */
public class Purchase
{
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String orderId;
    private final String token;

    /**
     * Throws JSONException when the text isn't a JSON object or lacks productId or purchaseToken.
     * A missing orderId gives an empty string, because optString is used.
     */
    Purchase(String purchaseData, String signature) throws JSONException
    {
        JSONObject json = new JSONObject(purchaseData);
        this.originalJson = purchaseData;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.orderId = json.optString("orderId");
        this.token = json.getString("purchaseToken");
    }

    public String getSku()
    {
        return sku;
    }

    public String getOrderId()
    {
        return orderId;
    }

    /**
     * Package-private; IabHelper.consumeAsync sends it to identify the copy to consume.
     */
    String getToken()
    {
        return token;
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    @Override
    public String toString()
    {
        return "Purchase: " + originalJson;
    }
}
