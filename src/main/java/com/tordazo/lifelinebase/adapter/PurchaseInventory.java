/*
 * Tracks in-app chapter purchases through the bfgPurchase store library. A process-wide instance
 * maps game-chapter keys to store SKUs, with the SKU set chosen by store name, and keeps a map of
 * purchase flags. The constructor registers handler methods by name with NSNotificationCenter, so
 * the store's results arrive as notifications. initializePurchaseMap asks the store for product
 * details, and purchaseSku starts a purchase. requiresPurchase and hasBeenPurchased answer queries
 * from the two maps.
 */
package com.tordazo.lifelinebase.adapter;

import android.app.Activity;
import android.util.Log;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgpurchase.bfgPurchase;
import com.tordazo.lifelineengine.GameManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseInventory {
    /**
     * Created on the first getInstance call. Later calls ignore their Activity argument and return
     * this same object, which keeps the first Activity.
     */
    private static PurchaseInventory instance = null;
    private Activity activity = null;
    /**
     * Keys come from GameManager.createGameChapterKey; values are store SKUs.
     */
    private Map<String, String> productIdMap;
    /**
     * Starts empty, and in this class only onRestoreSucceeded writes to it.
     */
    private Map<String, Boolean> purchaseMap;

    public static PurchaseInventory getInstance(Activity _activity) {
        if (instance == null) {
            instance = new PurchaseInventory(_activity);
        }
        return instance;
    }

    /**
     * Each construction registers another full set of observers. Handler names are passed as
     * strings, so a handler method must keep the exact name given here.
     */
    public PurchaseInventory(Activity _activity) {
        this.productIdMap = createProductIdMap();
        this.purchaseMap = createPurchaseMap();
        this.activity = _activity;
        NSNotificationCenter.defaultCenter().addObserver(this, "onRestoreSucceeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onRestoreFailed", "NOTIFICATION_RESTORE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseProductInformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseSucceeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseFailed", "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseAskuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
    }

    private static Map<String, String> createProductIdMap() {
        Map<String, String> myMap = new HashMap<>();
        // Any store name other than "google", compared ignoring case, gets the second SKU set.
        // Both sets cover the same three chapter keys.
        if(bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("google")) {
            myMap.put(GameManager.createGameChapterKey(GameManager.WHITEOUT2, GameManager.CHAPTER_2), "com.tordazo.llgoogwo2ch2unlock");
            myMap.put(GameManager.createGameChapterKey(GameManager.WHITEOUT2, GameManager.CHAPTER_3), "com.tordazo.llgoogwo2ch3unlock");
            myMap.put(GameManager.createGameChapterKey(GameManager.WHITEOUT2, GameManager.CHAPTER_4), "com.tordazo.llgoogwo2ch4unlock");
        } else {
            myMap.put(GameManager.createGameChapterKey(GameManager.WHITEOUT2, GameManager.CHAPTER_2), "com.tordazo.llamznwo2ch2unlock");
            myMap.put(GameManager.createGameChapterKey(GameManager.WHITEOUT2, GameManager.CHAPTER_3), "com.tordazo.llamznwo2ch3unlock");
            myMap.put(GameManager.createGameChapterKey(GameManager.WHITEOUT2, GameManager.CHAPTER_4), "com.tordazo.llamznwo2ch4unlock");
        }
        return myMap;
    }

    private static Map<String, Boolean> createPurchaseMap() {
        Map<String, Boolean> myMap = new HashMap<>();
        return myMap;
    }

    public void initializePurchaseMap() {
        // Requests details for every SKU. The reply arrives as the product-information
        // notification, whose handler only logs.
        List<String> productList = new ArrayList<String>(productIdMap.values());
        bfgPurchase.sharedInstance().acquireProductInformation(productList);
    }

    public void onRestoreSucceeded(NSNotification notification) {
        Log.d("PurchaseInventory", "Restore succeeded");
        // The notification object is taken as the restored SKU string and marked true under that
        // string.
        String sku = (String) notification.getObject();
        purchaseMap.put(sku, true);
    }

    public void onPurchaseProductInformation(NSNotification notification) {
        Log.d("PurchaseInventory", "Product info retrieved");
    }

    public void onPurchaseSucceeded(NSNotification notification) {
        Log.d("PurchaseInventory", "Purchase succeeded");
    }

    public void onPurchaseFailed(NSNotification notification) {
        Log.d("PurchaseInventory", "Purchase failed");
    }

    public void onPurchaseAskuser(NSNotification notification) {
        Log.d("PurchaseInventory", "Purchase ask user");
    }

    /**
     * True only for the three chapter keys placed in productIdMap; every other key needs no
     * purchase.
     */
    public boolean requiresPurchase(String gamekey) {
        boolean result = false;
        if(productIdMap.containsKey(gamekey)) {
            result = true;
        }
        return result;
    }

    /**
     * A key absent from purchaseMap yields true, and a present key yields its stored flag. For
     * example, on a fresh instance hasBeenPurchased returns true for any key.
     */
    public boolean hasBeenPurchased(String gamekey) {
        boolean result = true;
        if(purchaseMap==null) {
            Log.d("PurchaseInventory", "Purchase map has not been initialized yet");
            result = false;
        } else if(purchaseMap.containsKey(gamekey)) {
            result = purchaseMap.get(gamekey);
        }
        return result;
    }

    /**
     * A purchase starts only when the store says it can; otherwise the call just logs. There is no
     * return value to tell the two cases apart. The outcome arrives through the purchase
     * notifications.
     */
    public void purchaseSku(String sku) {
        if (bfgPurchase.sharedInstance().canStartPurchase(sku)) {
            bfgPurchase.sharedInstance().beginPurchase(sku);
        } else {
            Log.d("PurchaseInventory", "Not ready to start purchase for sku: " + sku);
        }
    }
}
