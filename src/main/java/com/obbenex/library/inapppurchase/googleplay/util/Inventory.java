package com.obbenex.library.inapppurchase.googleplay.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the products the user owns and, when asked, the queried products'
 * details.
 */
public class Inventory
{
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    private final List<String> skuDetails = new ArrayList<String>();

    /**
     * The owned copy of the product, or null when the user owns none.
     */
    public Purchase getPurchase(String sku)
    {
        return purchases.get(sku);
    }

    /**
     * The queried products' details, as the store gave them, in one JSON array.
     */
    public String skuToJson()
    {
        return "[" + TextUtils.join(",", skuDetails) + "]";
    }

    void addPurchase(Purchase purchase)
    {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(String json)
    {
        skuDetails.add(json);
    }
}
