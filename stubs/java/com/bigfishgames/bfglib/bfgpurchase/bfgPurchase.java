// Stand-in for the bfglib billing service: a Google store that answers unpaid; it has no prices and every purchase fails.
package com.bigfishgames.bfglib.bfgpurchase;

import android.util.Log;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class bfgPurchase {
    private static final String TAG = "bfgPurchase";
    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
    public static final String NOTIFICATION_PURCHASE_FAILED = "NOTIFICATION_PURCHASE_FAILED";
    private static final bfgPurchase instance = new bfgPurchase();

    public static bfgPurchase sharedInstance() {
        return instance;
    }

    public String getAppstoreName() {
        return "google";
    }

    public boolean startUsingService() {
        return true;
    }

    public boolean canStartPurchase(String productID) {
        return true;
    }

    /** Answers at once; productInformation then has nothing, so the catalogue's own costs stand. */
    public void acquireProductInformation(List<String> productIDs) {
        post(NOTIFICATION_PURCHASE_PRODUCTINFORMATION, productIDs);
    }

    public Hashtable<String, Object> productInformation(String productID) {
        return null;
    }

    /**
     * This stub fails every purchase at once by posting NOTIFICATION_PURCHASE_FAILED with the
     * product id, while bfglib's billing service starts a purchase with the app store.
     */
    public void beginPurchase(String productID) {
        post(NOTIFICATION_PURCHASE_FAILED, productID);
    }

    public void completePurchase(String productID) {
        Log.d(TAG, "completePurchase " + productID + ": no purchase to complete");
    }

    public void finishPurchase(String productID) {
        Log.d(TAG, "finishPurchase " + productID + ": no purchase to finish");
    }

    public void consumePurchase(String productID) {
        Log.d(TAG, "consumePurchase " + productID + ": nothing owned");
    }

    public void defineConsumableSKUs(Set<String> skus) {
        Log.d(TAG, "consumable SKUs " + skus);
    }

    public void restorePurchase(String productID) {
        Log.d(TAG, "restorePurchase " + productID + ": nothing to restore");
    }

    private static void post(String name, Object object) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
    }
}
