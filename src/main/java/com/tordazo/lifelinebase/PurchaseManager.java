/*
 * Coordinates in-app purchases as a singleton. It subscribes to the billing library's notification
 * names and turns a successful store receipt into a JSON POST to the game server. It also posts
 * server-only purchases (crystals, coin conversion, chapter replay, waypoint rewind) straight to
 * the server. The currentlyPurchasing flag blocks a second purchase while one is in flight;
 * startPurchasing sets it and stopPurchasing clears it, and they also post the SHOW_LOADING and
 * HIDE_LOADING notifications. Results reach the UI as notifications on the default center and as
 * alert dialogs. Store purchases the server rejects are kept in a file-backed list so
 * retryIncompletePurchases can resend them.
 */
package com.tordazo.lifelinebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgpurchase.AmazonPurchase;
import com.bigfishgames.bfglib.bfgpurchase.GooglePurchase;
import com.bigfishgames.bfglib.bfgpurchase.bfgPurchase;
import com.bigfishgames.bfglib.bfgutils.bfgUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordazo.lifelinebase.model.Product;
import com.tordazo.lifelinebase.utils.ConnectionUtil;
import com.tordazo.lifelinebase.utils.LLJsonObjectRequest;
import com.tordazo.lifelinebase.utils.PurchasingHelper;
import com.tordazo.lifelineengine.FileCache;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class PurchaseManager {
    private static final String        TAG          = "PurchaseManager";
    /**
     * Created lazily by getInstance and kept for the life of the process, so the notification
     * observers registered in the constructor are added only once.
     */
    private static PurchaseManager     instance     = null;
    ArrayList<String>                  productIDs   = new ArrayList<String>();
    /**
     * Set only by queryProductInformation. The product-information callbacks call into it, so that
     * method must have run before the billing library reports product data.
     */
    private ProductManager             productManager;
    /**
     * Held weakly because the singleton outlives any one screen. get() can return null once the
     * context is collected, and each getInstance call replaces it.
     */
    private WeakReference<Context>     context;
    /**
     * True from the start of a purchase until stopPurchasing. Every public purchase entry point
     * checks it and returns early while it is set.
     */
    private boolean                    currentlyPurchasing = false;
    private final AnswersLogger        logger      = new AnswersLogger();
    /**
     * Key under which FileCache stores the JSON-encoded list of unsent purchase bodies.
     */
    private static final String        incompletePurchasesFilename = "incomplete_purchases.json";
    /**
     * Each entry is the toString() of a POST body the server failed to accept.
     * loadIncompletePurchases replaces the whole list rather than merging into it.
     */
    private ArrayList<String>          incompletePurchases = new ArrayList<String>();

    /**
     * Posted for the rewind flow so a screen can react without holding a reference to this
     * manager.
     */
    public final static String       REWIND_PURCHASED = "REWIND_PURCHASED";
    public final static String       REWIND_PURCHASE_FAILURE = "REWIND_PURCHASE_FAILURE";
    public final static String       SHOW_PURCHASE_FAILURE = "SHOW_PURCHASE_FAILURE";

    /**
     * Posted at the end of every purchaseSucceeded call, whether or not the success message is
     * shown.
     */
    private final static String        PRODUCT_PURCHASED = "PRODUCT_PURCHASED";
    public final static String       PRODUCT_PURCHASE_FAIL = "PRODUCT_PURCHASE_FAIL";
    public final static String       SHOW_PURCHASE_SUCCESS = "SHOW_PURCHASE_SUCCESS";
    public final static String       REPLAY_PRODUCT_PURCHASED = "REPLAY_PRODUCT_PURCHASED";

    /**
     * Each addObserver call pairs a billing notification name with the name of a public handler
     * below that takes an NSNotification. Renaming a handler or changing its signature must be
     * matched in these strings.
     */
    private PurchaseManager(Context context) {
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseInitializeSuccess", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseInitializeFailed", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseProductInformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseProductInformationFailed", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseAskUser", "NOTIFICATION_PURCHASE_ASKUSER", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseFailed", "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseSucceeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseSucceededWithReceipt", "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onRestoreCompleted", "NOTIFICATION_RESTORE_COMPLETED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onRestoreFailed", "NOTIFICATION_RESTORE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onRestoreSucceeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseCancelled", "NOTIFICATION_PURCHASE_CANCELLED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseConsumptionSucceeded", "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseConsumptionFailed", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseGetUserIDSucceeded", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
        this.context = new WeakReference<Context>(context);
    }

    /**
     * Synchronized so two threads cannot both create the instance. Later callers only swap in
     * their context, so dialogs, analytics and requests use whichever context called most
     * recently.
     */
    public static synchronized PurchaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseManager(context);
        }
        else {
            instance.context = new WeakReference<Context>(context);
        }

        return instance;
    }

    public void onPurchaseInitializeSuccess(NSNotification notification) {
        Log.d(TAG, "onPurchaseIntiailizeSuccess");

    }

    public void onPurchaseInitializeFailed(NSNotification notification) {
        Log.d(TAG, "onPurchaseInitializeFailed");

    }

    /**
     * Forwards to the ProductManager stored by queryProductInformation, which then refreshes its
     * prices from the library's product table.
     */
    public void onPurchaseProductInformation(NSNotification notification) {
        Log.d(TAG, "onPurchaseProductInformation");
        productManager.productInfoUpdated();
    }

    public void onPurchaseProductInformationFailed(NSNotification notification) {
        Log.d(TAG, "onPurchaseProductInformationFailed");
        productManager.productInfoUpdateFailed();
    }

    /**
     * The notification object is the product ID. The purchase is completed at once, with no prompt
     * shown to the user.
     */
    public void onPurchaseAskUser(NSNotification notification) {
        Log.d(TAG, "onPurchaseAskUser");
        String productID = (String)(String)notification.getObject();
        bfgPurchase.sharedInstance().completePurchase(productID);
    }

    /**
     * Passes an empty product ID, so purchaseFailedDialog skips the analytics lookup and only
     * shows the generic failure dialog and posts PRODUCT_PURCHASE_FAIL.
     */
    public void onPurchaseFailed(NSNotification notification) {
        Log.d(TAG, "onPurchaseFailed");
        purchaseFailedDialog("", context.get());
    }

    public void onPurchaseSucceeded(NSNotification notification) {
        Log.d(TAG, "onPurchaseSucceeded");
        Log.d(TAG, notification.getObject().toString());
    }

    /**
     * Builds the server POST body from the store purchase, logs the price to the app-events logger
     * when the library knows it, then hands the body to performPurchaseOnServer. The notification
     * object's class depends on the store, so the store is decided first.
     */
    public void onPurchaseSucceededWithReceipt(NSNotification notification) {
        Log.d(TAG, "onPurchaseSucceededWithReceipt");
        // Any app store name other than "google" (in any case) is treated as "amazon", and the
        // matching purchase class is cast from the notification object.
        String         store;
        if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("google")) {
            store = "google";
        } else {
            store = "amazon";
        }
        JSONObject           jsonPostObject      = new JSONObject();
        AppEventsLogger      logger              = AppEventsLogger.newLogger(context.get());
        Hashtable<String, Object> prodInfo       = null;
        // The body from the Google store is {"productID": sku, "receipt": parsed receipt object,
        // "signature": signature}. If the receipt is not valid JSON, the parse throws before any
        // put runs, so the body stays empty.
        if(store.equals("google")) {
            GooglePurchase purchase = (GooglePurchase)notification.getObject();
            String productID = purchase.getSku();
            prodInfo = bfgPurchase.sharedInstance().productInformation(productID);
            String receipt = purchase.getReceipt();
            String signature = purchase.getSignature();
            Log.d(TAG, receipt);
            try {
                JSONObject receiptObject = new JSONObject(receipt);
                jsonPostObject.put("productID", productID);
                jsonPostObject.put("receipt", receiptObject);
                jsonPostObject.put("signature", signature);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (store.equals("amazon")) {
            // The Amazon body is built from the purchase's sku, receipt ID and user ID instead of
            // a receipt document.
            AmazonPurchase purchase        = (AmazonPurchase)notification.getObject();
            String         productID       = purchase.getSku();
            prodInfo                       = bfgPurchase.sharedInstance().productInformation(productID);
            String         receiptID       = purchase.getReceiptId();
            String         userID          = purchase.getUserId();
            try {
                jsonPostObject.put("productID", productID);
                jsonPostObject.put("userId", receiptID);
                jsonPostObject.put("receiptId", userID);
                jsonPostObject.put("sku", purchase.getSku());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Price logging needs both a product table and its priceMicros key, but the amount comes
        // from the formatted "price" string.
        if(prodInfo != null && prodInfo.containsKey("priceMicros")) {
            String priceString = (String)prodInfo.get("price");
            // Stays 0 if parsing fails, and 0 is then logged.
            Double   price       = (double) 0;
            try {
                // Parses with the device's default-locale currency format. For example, "$0.99"
                // under a US locale yields 0.99. A string in another format throws ParseException,
                // and the logged value stays 0.
                Number currencyNumber = NumberFormat.getCurrencyInstance().parse(priceString);
                price = currencyNumber.doubleValue();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // The logged currency is fixed to USD whatever currency the price string showed.
            logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"));
        }
        // Runs whether or not the price was logged. The server decides what the purchase grants.
        performPurchaseOnServer(jsonPostObject, store);
    }

    /**
     * POSTs a purchase body to purchases/<store>/ through the shared request queue. On success the
     * purchase is finished and the player refreshed. On failure the UI is notified and the body is
     * stored for a later retry.
     */
    private void performPurchaseOnServer(JSONObject jsonPostObject, String store) {
        LLRequestQueue queue = LLRequestQueue.getInstance(context.get());
        String url = ServerInterface.createServerUrl("purchases/" + store + "/");
        try {
             // Read before the request is built so both listeners can use it. A body with no
             // productID throws JSONException, the catch below swallows it, and no request is
             // queued.
             final String fProductID = jsonPostObject.getString("productID");
             LLJsonObjectRequest jsObjRequest = new LLJsonObjectRequest
                (Request.Method.POST, url, jsonPostObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        purchaseSucceeded(response, fProductID);
                        // Runs after purchaseSucceeded, which has already asked PlayerService to
                        // refresh the player.
                        PlayerService.getInstance().updatePlayerInfo(context.get());
                    }
                }, new Response.ErrorListener() {

                       @Override
                       public void onErrorResponse(VolleyError error) {
                           Log.e(TAG, "Error when requesting attempting to purchase product");
                           error.printStackTrace();
                           // The failure is reported through notifications only.
                           // VolleyError.getMessage() may be null, and that null is then the
                           // notification object.
                           purchaseIAPFailedDialog(fProductID, error.getMessage());
                           //add to incomplete purchases and write out
                           incompletePurchases.add(jsonPostObject.toString());
                           // Written immediately so the pending purchase survives an app restart.
                           saveIncompletePurchases(context.get());
                       }
                });
            // The response is handled asynchronously, so this method returns before success or
            // failure is known.
            queue.addToRequestQueue(jsObjRequest);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends every stored purchase body, then empties the stored list. The requests are
     * asynchronous, so any that fail again are re-added to this same cleared list by the error
     * listener and saved again.
     */
    public void retryIncompletePurchases(Context context) {
        //read in all pending purchases and try them again
        loadIncompletePurchases(context);
        // Every stored body is sent to the endpoint of the store in use now, not the store it was
        // first recorded under.
        String         store;
        if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("google")) {
            store = "google";
        } else {
            store = "amazon";
        }
        for(String objString : incompletePurchases) {
            try {
                // An entry that does not parse as JSON is skipped and then lost at the clear
                // below.
                JSONObject obj = new JSONObject(objString);
                performPurchaseOnServer(obj, store);
            } catch (Exception ignored) {

            }
        }
        // Cleared in place rather than replaced, so the error listeners of the requests just
        // queued add to this same list.
        incompletePurchases.clear();
        saveIncompletePurchases(context);
    }

    public void onRestoreCompleted(NSNotification notification) {
        Log.d(TAG, "onRestoreCompleted");

    }

    public void onRestoreFailed(NSNotification notification) {
        Log.d(TAG, "onRestoreFailed");

    }

    public void onRestoreSucceeded(NSNotification notification) {
        Log.d(TAG, "onRestoreSucceeded");

    }

    public void onPurchaseCancelled(NSNotification notification) {
        Log.d(TAG, "onPurchaseCancelled");

    }

    public void onPurchaseConsumptionSucceeded(NSNotification notification) {
        Log.d(TAG, "onPurchaseConsumptionSucceeded");
        Log.d(TAG, notification.getObject().toString());
    }

    public void onPurchaseConsumptionFailed(NSNotification notification) {
        Log.d(TAG, "onPurchaseConsumptionFailed");
        Log.d(TAG, notification.getObject().toString());
    }

    public void onPurchaseGetUserIDSucceeded(NSNotification notification) {
        Log.d(TAG, "onPurchaseGetUserIDSucceeded");
        Log.d(TAG, notification.getObject().toString());
    }

    /**
     * Starts a real-money purchase through the billing library. The rest of the flow arrives as
     * notifications: ask-user leads to completePurchase, then the receipt notification leads to
     * the server POST.
     */
    public void purchaseProduct(String productID, Context activity) {
        if (!GameManager.isOnline(activity)) {
            ConnectionUtil.showConnectionRequiredDialog(activity);
        }
        else if (bfgPurchase.sharedInstance().startUsingService() && bfgPurchase.sharedInstance().canStartPurchase(productID)) {
            // Reached only when the service has started and canStartPurchase allows the product.
            // The && short-circuits, so canStartPurchase is not asked if startUsingService returns
            // false.
            if(currentlyPurchasing) {
                Log.d(TAG, "Currently making another purchase, don't do anything");
            }
            else {
                // Set before beginPurchase so a second tap that arrives meanwhile is ignored.
                startPurchasing();
                bfgPurchase.sharedInstance().beginPurchase(productID);
                // Analytics for the start is logged only for products ProductManager knows. The
                // purchase itself goes ahead regardless.
                Product product = ProductManager.getInstance().getProductForProductID(productID);
                if(product != null) {
                    TaxonomyService.logPurchaseBegin(activity, product.getCostIntegerNoDecimal(), product);
                }
            }
        }
        else
        {
            Log.d(TAG, "Purchasing service is not available");
            showPurchasingNotAvailable(activity);
        }
    }

    private void showPurchasingNotAvailable(final Context activity) {

        final Context currentContext = activity;
        // The message and title are fixed English strings, not string resources, unlike the other
        // dialogs here.
        AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
        builder.setMessage("Purchasing is not currently available. Try again later!")
                .setTitle("Purchase Unavailable");
        // The OK button plays the game's button-tap sound before dismissing.
        builder.setPositiveButton(bfgUtils.getStringFromRes("ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
                AudioEngine.sharedInstance(currentContext).playSound(buttonTapID, null);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Store purchases use this overload and always show the success message.
     */
    private void purchaseSucceeded(JSONObject response, String productID) {
        purchaseSucceeded(response, productID, true);
    }

    /**
     * Common success path for store and crystal purchases and coin conversion. A non-empty
     * productID marks a real product, which is finished in the billing library and recorded in
     * analytics. An empty one skips both.
     */
    private void purchaseSucceeded(JSONObject response, String productID, boolean showResponse) {
        // Cleared first so the loading overlay hides and a new purchase can start even if a later
        // step throws.
        stopPurchasing();
        PlayerService.getInstance().updatePlayerInfo(context.get());
        if (productID != null && !productID.equals("")) {
            // Lets the billing library finish the purchase for this product once the server has
            // accepted it.
            bfgPurchase.sharedInstance().finishPurchase(productID);

            Product product = ProductManager.getInstance().getProductForProductID(productID);
            if(product != null) {
                TaxonomyService.logPurchaseComplete(context.get(), product.getCostIntegerNoDecimal(), true, product);
                // For products priced in coins, getCost must be a plain integer string.
                // Integer.parseInt throws otherwise, and the notifications below would not be
                // posted.
                if(product.getCurrencyType().equals("coins")) {
                    TaxonomyService.logPremiumCurrencySpent(context.get(), Integer.parseInt(product.getCost()), "purchase_crystals");
                }
                // Collected-currency analytics depends on what the product grants: "coins" is
                // logged as premium currency from "iap" and "crystals" as soft currency.
                if(product.getType().equals("coins")) {
                    TaxonomyService.logPremiumCurrencyCollected(context.get(), product.getAmount(), "iap");
                }
                else if(product.getType().equals("crystals")) {
                    TaxonomyService.logSoftCurrencyCollected(context.get(), product.getAmount(), "purchase_crystals");
                }
            }
        }
        // SHOW_PURCHASE_SUCCESS goes before PRODUCT_PURCHASED, and only when showResponse is true.
        // Coin conversion passes false, so it posts only PRODUCT_PURCHASED.
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            if(showResponse) {
                NSNotification notification2 = NSNotification.notificationWithName(SHOW_PURCHASE_SUCCESS, null);
                nc.postNotification(notification2, 0);
            }
            NSNotification notification = NSNotification.notificationWithName(PRODUCT_PURCHASED, null);
            nc.postNotification(notification, 0);
        }
    }

    private void replayPurchaseSucceeded(int chapterID) {
        stopPurchasing();
        PlayerService.getInstance().updatePlayerInfo(context.get());
        // Starts the chapter replay itself. Both the free-chapter path and the paid server path
        // end here.
        GameBookService.getInstance().replayChapter(chapterID, context.get());
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName(REPLAY_PRODUCT_PURCHASED, null);
            nc.postNotification(notification, 0);
        }
    }

    private void purchaseIAPFailedDialog(String productID, String response) {
        // Store-purchase failure path. It shows no dialog and leaves the display to whoever
        // observes SHOW_PURCHASE_FAILURE.
        stopPurchasing();
        if (productID != null && !productID.equals("")) {
            Product product = ProductManager.getInstance().getProductForProductID(productID);
            if (product != null) {
                TaxonomyService.logPurchaseComplete(context.get(), product.getCostIntegerNoDecimal(), false, product);
            }
        }
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            // Both notifications carry the server error message, so observers can show it.
            NSNotification notification2 = NSNotification.notificationWithName(SHOW_PURCHASE_FAILURE, response);
            nc.postNotification(notification2, 0);
            NSNotification notification = NSNotification.notificationWithName(PRODUCT_PURCHASE_FAIL, response);
            nc.postNotification(notification, 0);
        }
    }

    /**
     * Generic failure path for library failures and the server-only purchases. It logs a failed
     * completion when the product is known, shows a failure dialog on the given context, and posts
     * PRODUCT_PURCHASE_FAIL.
     */
    private void purchaseFailedDialog(String productID, final Context activity) {
        stopPurchasing();
        if (productID != null && !productID.equals("")) {
            Product product = ProductManager.getInstance().getProductForProductID(productID);
            // A crystal package ID is not found among products, so the package list is searched
            // next.
            if(product == null) {
                product = ProductManager.getInstance().getPackageForProductID(productID);
            }
            if (product != null) {
                TaxonomyService.logPurchaseComplete(context.get(), product.getCostIntegerNoDecimal(), false, product);
            }
        }
        // Building or showing the dialog can throw, for example when the context is not a live
        // Activity. The catch still lets PRODUCT_PURCHASE_FAIL be posted below.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.iap_product_purchase_failure_generic)
                    .setTitle(R.string.iap_product_purchase_failure_title);
            final Context fContext = activity;
            builder.setPositiveButton(bfgUtils.getStringFromRes("ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
                    AudioEngine.sharedInstance(fContext).playSound(buttonTapID, null);
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName(PRODUCT_PURCHASE_FAIL, null);
            nc.postNotification(notification, 0);
        }
    }

    public void queryProductInformation(List<Product> products, ProductManager productManager)
    {
        // Stored for the product-information callbacks, which arrive after the library finishes
        // the request below.
        this.productManager = productManager;
        ArrayList<String> productIds = new ArrayList<String>();

        for(int i = 0; i < products.size(); i++)
        {
            // Only products whose currency type is "usd" are requested from the store. For
            // example, a list with one "usd" product and one "coins" product sends just the first
            // ID. Products priced in game currency are bought through the server instead.
            if(products.get(i).getCurrencyType().equals("usd"))
            {
                productIds.add(products.get(i).getProductID());
            }
        }

        // The result arrives through the NOTIFICATION_PURCHASE_PRODUCTINFORMATION or
        // NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED notification.
        bfgPurchase.sharedInstance().acquireProductInformation(productIds);
    }

    public Hashtable<String, Object> getProductInformation(String productID) {
        Hashtable<String, Object> productInformation = bfgPurchase.sharedInstance().productInformation(productID);
        return productInformation;
    }

    public int getIconResourceFromIconString(String icon) {
        // Stays -1 for a null or unknown icon key, so callers must check it before using it as a
        // drawable ID. For example, "crystals_3" maps to crystal_pack3 and "coins_5" to -1.
        int resource = -1;
        if (icon != null) {
             if(icon.equals("coins_1")) {
                resource = R.drawable.coin_pack1;
            }
            else if(icon.equals("coins_2")) {
                resource = R.drawable.coin_pack2;
            }
            else if(icon.equals("coins_3")) {
                resource = R.drawable.coin_pack3;
            }
            else if(icon.equals("coins_4")) {
                resource = R.drawable.coin_pack4;
            }
            else if(icon.equals("crystals_1")) {
                resource = R.drawable.crystal_pack1;
            }
            else if(icon.equals("crystals_2")) {
                resource = R.drawable.crystal_pack2;
            }
            else if(icon.equals("crystals_3")) {
                resource = R.drawable.crystal_pack3;
            }
            else if(icon.equals("crystals_4")) {
                resource = R.drawable.crystal_pack4;
            }
            else if(icon.equals("crystals_5")) {
                resource = R.drawable.crystal_pack5;
            }
            else if(icon.equals("crystals_6")) {
                resource = R.drawable.crystal_pack6;
            }
        }
        return resource;
    }

    /**
     * Buys a crystal package with in-game currency by POSTing its product ID to
     * purchases/crystals/. No store is involved. Success goes to purchaseSucceeded, and failure to
     * the generic failure dialog, which logs the failed product.
     */
    public void purchaseCrystals(final String productID, final Context activity) {
        if (!GameManager.isOnline(activity)) {
            ConnectionUtil.showConnectionRequiredDialog(activity);
        }
        else
        {
            if(currentlyPurchasing) {
                Log.d(TAG, "Currently making another purchase, don't do anything");
            }
            else {
                // Sets the flag directly instead of calling startPurchasing, so no SHOW_LOADING is
                // posted. The success and failure paths still call stopPurchasing, which posts
                // HIDE_LOADING.
                currentlyPurchasing = true;
                LLRequestQueue queue = LLRequestQueue.getInstance(activity);
                String url = ServerInterface.createServerUrl("purchases/crystals/");

                try {
                    JSONObject jsonObject = new JSONObject();
                    // The body is just {"productID": id}. The server prices and grants the
                    // package.
                    jsonObject.put("productID", productID);
                    LLJsonObjectRequest jsObjRequest = new LLJsonObjectRequest
                            (Request.Method.POST, url, jsonObject,
                                    new Response.Listener<JSONObject>() {

                                        @Override
                                        public void onResponse(JSONObject response) {
                                            purchaseSucceeded(response, productID);
                                        }
                                    }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(TAG, "Error when requesting attempting to purchase product");
                                    error.printStackTrace();
                                    // Passing the real productID makes the failure path log a
                                    // failed purchase for this package.
                                    purchaseFailedDialog(productID, activity);
                                }
                            });
                    // A 10000 ms timeout, one retry and a backoff multiplier of 1.0 give at most
                    // two attempts of 10 seconds each. The other requests here keep the queue's
                    // default policy.
                    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
                    queue.addToRequestQueue(jsObjRequest);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Converts coins to crystals on the server by POSTing {"coins": n} to purchases/conversion/.
     * On success it reports through purchaseSucceeded without a product or success message and
     * logs both sides of the exchange.
     */
    public void convertCoinsToCrystals(final int coins, final Activity activity) {
        if (!GameManager.isOnline(activity)) {
            ConnectionUtil.showConnectionRequiredDialog(activity);
        }
        else
        {
            if(currentlyPurchasing) {
                Log.d(TAG, "Currently making another purchase, don't do anything");
            }
            else {
                startPurchasing();
                LLRequestQueue queue = LLRequestQueue.getInstance(activity);
                String url = ServerInterface.createServerUrl("purchases/conversion/");

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("coins", coins);
                    LLJsonObjectRequest jsObjRequest = new LLJsonObjectRequest
                            (Request.Method.POST, url, jsonObject,
                                    new Response.Listener<JSONObject>() {

                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // An empty product ID skips finishPurchase and product
                                            // analytics, and false suppresses
                                            // SHOW_PURCHASE_SUCCESS.
                                            purchaseSucceeded(response, "", false);
                                            TaxonomyService.logPremiumCurrencySpent(activity, coins, "conversion");
                                            // The crystals logged are coins times
                                            // getCoinToCrystalCost. For example, 5 coins and a
                                            // value of 10 log 50 crystals collected.
                                            int coinsToCrystals = ServerConfigManager.getInstance().getCoinToCrystalCost();
                                            TaxonomyService.logSoftCurrencyCollected(activity, coins*coinsToCrystals, "conversion");
                                        }
                                    }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(TAG, "Error when requesting attempting to convert coins");
                                    error.printStackTrace();
                                    purchaseFailedDialog("", activity);
                                }
                            });
                    queue.addToRequestQueue(jsObjRequest);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void replayChapter(final int chapterID, final Activity activity) {
        if (!GameManager.isOnline(activity)) {
            ConnectionUtil.showConnectionRequiredDialog(activity);
        }
        else
        {
            if(currentlyPurchasing) {
                Log.d(TAG, "Currently making another purchase, don't do anything");
            }
            else {
                startPurchasing();
                // A permanently free chapter skips the server. The loading overlay is shown and
                // hidden in the same call, and the replay starts at once.
                if (GameBookService.getInstance().isChapterPermanentlyFree(chapterID)) {
                    replayPurchaseSucceeded(chapterID);
                }
                else
                {
                    // A paid replay POSTs {"chapterID": id} to purchases/replay/, and the server
                    // charges for it.
                    LLRequestQueue queue = LLRequestQueue.getInstance(activity);
                    String url = ServerInterface.createServerUrl("purchases/replay/");

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("chapterID", chapterID);
                        LLJsonObjectRequest jsObjRequest = new LLJsonObjectRequest
                                (Request.Method.POST, url, jsonObject,
                                        new Response.Listener<JSONObject>() {

                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // Recorded locally before replayPurchaseSucceeded
                                                // starts the replay.
                                                PurchasingHelper.recordReplayPurchased(activity, chapterID);
                                                replayPurchaseSucceeded(chapterID);
                                            }
                                        }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.e(TAG, "Error when requesting attempting to purchase replay: " + error.getLocalizedMessage());
                                        error.printStackTrace();
                                        purchaseFailedDialog("", activity);
                                    }
                                });
                        queue.addToRequestQueue(jsObjRequest);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void rewindPurchaseSucceeded(int chapterID) {
        stopPurchasing();
        PlayerService.getInstance().updatePlayerInfo(context.get());
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName(REWIND_PURCHASED, null);
            nc.postNotification(notification, 0);
        }
    }

    private void rewindPurchaseFailure(int chapterID, final Context activity) {
        stopPurchasing();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.rewind_chapter_purchase_failure)
                .setTitle(R.string.rewind_chapter_purchase_failure_title);
        builder.setPositiveButton(bfgUtils.getStringFromRes("ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
                // The sound uses the manager's stored context, not the activity passed in, and is
                // skipped once that context has been collected.
                if (context != null && context.get() != null) {
                    AudioEngine.sharedInstance(context.get()).playSound(buttonTapID, null);
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName(REWIND_PURCHASE_FAILURE, null);
            nc.postNotification(notification, 0);
        }
    }

    /**
     * Buys a rewind of waypointCount waypoints in a chapter by POSTing both values to
     * purchases/rewind/. Success logs the spend and posts REWIND_PURCHASED, and failure shows the
     * rewind-specific dialog.
     */
    public void rewindToWaypoint(final int chapterID, final int waypointCount, final Context activity) {
        if (!GameManager.isOnline(activity)) {
            ConnectionUtil.showConnectionRequiredDialog(activity);
        }
        else {
            if(currentlyPurchasing) {
                Log.d(TAG, "Currently making another purchase, don't do anything");
            }
            else {
                startPurchasing();
                LLRequestQueue queue = LLRequestQueue.getInstance(activity);
                String url = ServerInterface.createServerUrl("purchases/rewind/");

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("chapterID", chapterID);
                    jsonObject.put("waypointCount", waypointCount);
                    LLJsonObjectRequest jsObjRequest = new LLJsonObjectRequest
                            (Request.Method.POST, url, jsonObject,
                                    new Response.Listener<JSONObject>() {

                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // The spent amount logged is getWaypointRewindCost as
                                            // read when the response arrives. waypointCount is not
                                            // used in it.
                                            Integer crystalCost = ServerConfigManager.getInstance().getWaypointRewindCost();
                                            TaxonomyService.logSoftCurrencySpent(activity, crystalCost, chapterID, "checkpoint_rewind");
                                            TaxonomyService.logCheckpointRewind(activity, Integer.toString(chapterID));
                                            rewindPurchaseSucceeded(chapterID);
                                        }
                                    }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(TAG, "Error when requesting attempting to purchase replay: " + error.getLocalizedMessage());
                                    error.printStackTrace();
                                    rewindPurchaseFailure(chapterID, activity);
                                }
                            });
                    queue.addToRequestQueue(jsObjRequest);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startPurchasing() {
        // Must be paired with stopPurchasing on every success and failure path. Otherwise the flag
        // stays set and every later purchase call returns early.
        currentlyPurchasing = true;
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification newNotification = NSNotification.notificationWithName("SHOW_LOADING", null);
            nc.postNotification(newNotification, 0);
        }
    }

    /**
     * Called first by each success and failure handler, so the overlay hides even when later steps
     * fail.
     */
    private void stopPurchasing() {
        currentlyPurchasing = false;
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification newNotification = NSNotification.notificationWithName("HIDE_LOADING", null);
            nc.postNotification(newNotification, 0);
        }
    }

    /**
     * Replaces the in-memory list with the one stored in FileCache. On any exception the stack
     * trace is printed and the current list is kept.
     */
    public void loadIncompletePurchases(Context context) {
        Gson        gson                  = new Gson();
        try {
            String variableString = (String) FileCache.readObject(context, incompletePurchasesFilename);
            // The TypeToken supplies the full generic type ArrayList<String>, which Gson cannot
            // recover from the class object alone.
            Type listType = new TypeToken<ArrayList<String>> () {}.getType();
            incompletePurchases = gson.fromJson (variableString, listType);
        }
        catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public void saveIncompletePurchases(Context context) {
        Gson        gson                  = new Gson();
        // The whole list is serialised and overwrites the stored copy each time, so the file
        // matches memory after a successful write.
        String json = gson.toJson(incompletePurchases);
        try {
            // A failed write is ignored silently, leaving the in-memory list as the only copy
            // until the next successful save.
            FileCache.writeObject(context, incompletePurchasesFilename, json);

        }
        catch (Exception ignored) {

        }
    }

}
