/*
 * Fetches in-app product and package lists from the server as JSON, keeps them as shared lists of
 * Product, and copies store prices onto them. A product load parses the response and hands the
 * list to PurchaseManager with this manager attached. productInfoUpdated then copies each
 * non-crystal price onto the product and any package sharing its ID, registers the product IDs as
 * consumable SKUs and marks the info as fetched. The weakly held context is shared by the load
 * methods and the parse and update callbacks. The remaining methods filter or linearly scan the
 * two lists.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgpurchase.bfgPurchase;
import com.tordazo.lifelinebase.model.Product;
import com.tordazo.lifelinebase.utils.LLStringRequest;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This singleton class manages all of the data retrieval and configuration for In-App Products and
 * Packages.
 */
public class ProductManager {

    final String TAG = "ProductManager";

    /**
     * Created lazily by getInstance, so every caller shares the lists, flag and SKU set below.
     */
    private static ProductManager instance = null;

    /**
     * Endpoint prefixes: the load methods append a store segment and pass the result to
     * ServerInterface.createServerUrl.
     */
    final String productEndpoint = "product/iaps/";
    final String packagesEndpoint = "product/all_packages/";

    /**
     * Held weakly so the manager does not keep a Context alive; the parse and update callbacks
     * read it and log and stop once it has been cleared.
     */
    WeakReference<Context> context = null;

    /**
     * Becomes true only at the end of productInfoUpdated, and goes back to false when a product
     * load starts or an update fails.
     */
    boolean productInfoFetched;

    /**
     * IDs last defined as consumable; consumeAllPurchases replaces the whole set on the UI thread,
     * and it stays empty until then.
     */
    Set<String> skuSet;

    /**
     * Products come from the product endpoint and packages from the packages endpoint; each list
     * is cleared and refilled in place on a successful top-level parse, so a list returned by
     * getProducts sees the change.
     */
    ArrayList<Product> products;
    ArrayList<Product> packages;

    private ProductManager () {
        productInfoFetched = false;
        skuSet = new HashSet<String>();
        products = new ArrayList<Product>();
        packages = new ArrayList<Product>();
    }

    /**
     * Lazy creation with no locking, so the first call decides when the lists are allocated.
     */
    public static ProductManager getInstance() {
        if (instance == null) {
            instance = new ProductManager();
        }
        return instance;
    }


    public void setContext(Context ctx) {
        this.context = new WeakReference<>(ctx);
    }


    /**
     * Clears the fetched flag before sending, so isProductInfoFetched reports false until new
     * prices arrive; a network error is only logged and leaves the lists as they were.
     */
    public void loadStoreProducts(Context ctx) {
        this.context = new WeakReference<>(ctx);
        productInfoFetched = false;
        LLRequestQueue queue = LLRequestQueue.getInstance(ctx);

        // The first store literal is used when the purchase library's store name matches it
        // ignoring case; any other name falls to the second.
        String fullURL = ServerInterface.createServerUrl(productEndpoint + (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("google") ? "google" : "amazon"));

        LLStringRequest stringRequest = new LLStringRequest(LLStringRequest.Method.GET, fullURL,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        parseProducts(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error when requesting product info");
                        error.printStackTrace();
                    }
                }
        );
        queue.addToRequestQueue(stringRequest);
    }


    /**
     * Same request shape as loadStoreProducts but for packages; it leaves productInfoFetched alone
     * and starts no price query.
     */
    public void loadStorePackages(Context ctx) {
        this.context = new WeakReference<>(ctx);
        LLRequestQueue queue = LLRequestQueue.getInstance(ctx);

        String fullURL = ServerInterface.createServerUrl(packagesEndpoint + (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("google") ? "google" : "amazon"));

        LLStringRequest stringRequest = new LLStringRequest(LLStringRequest.Method.GET, fullURL,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        parsePackages(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error when requesting product info");
                        error.printStackTrace();
                    }
                }
        );
        queue.addToRequestQueue(stringRequest);
    }


    /**
     * Attempt to apply the fetched product info to all the currently configured products.
     * This method is intended to be invoked after each server request for product information.
     * If the context is null, an error is logged and nothing else is done.
     */
    public void productInfoUpdated() {
        Context ctx = context.get();
        if (ctx == null) {
            Log.e(TAG, "Context is null at the time of product info update");
        }
        else {
            for (int i = 0; i < products.size(); i++) {
                Product prod = products.get(i);
                // Products of type "crystals" are skipped, so they and any package sharing their
                // ID keep the cost parsed from JSON, which getCoinPackageForCrystalAmount reads
                // with Integer.parseInt.
                if (!prod.getType().equals("crystals")) {
                    updateProductPrice(ctx, prod.getProductID());
                }
            }

            // consumeAllPurchases only hands work to the UI thread, so skuSet may still hold the
            // old set when the flag turns true.
            consumeAllPurchases();

            productInfoFetched = true;
        }
    }

    /**
     * This method attempts to retrieve fetched product information for the given product and
     * then update the price of the matching product and package. If the fetched information is
     * not available, nothing is done.
     *
     * @param productID The product ID to update.
     */
    private void updateProductPrice(Context ctx, String productID) {
        // A null result means no store information for the ID, and both costs stay unchanged; the
        // "price" entry is cast to String.
        Hashtable<String, Object> productInfo = PurchaseManager.getInstance(ctx).getProductInformation(productID);
        if (productInfo != null) {
            Product prod = getProductForProductID(productID);
            if (prod != null) {
                prod.setCost((String) productInfo.get("price"));
            }
            // Packages only get store prices this way, through a product with the same ID.
            Product storePackage = getPackageForProductID(productID);
            if (storePackage != null) {
                storePackage.setCost((String) productInfo.get("price"));
            }
        }
    }

    /**
     * Does nothing while no products are loaded; otherwise, on the UI thread, each product ID is
     * consumed and then all IDs are defined as consumable and stored in skuSet, with duplicate IDs
     * collapsing in the set.
     */
    public final void consumeAllPurchases() {

        if(products.size() != 0) {
            bfgManager.getParentViewController().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Set<String> productSet = new HashSet<String>();
                    for(Product prod: products) {

                        bfgPurchase.sharedInstance().consumePurchase(prod.getProductID());
                        productSet.add(prod.getProductID());
                    }
                    bfgPurchase.sharedInstance().defineConsumableSKUs(productSet);
                    skuSet = productSet;

                }
            });
        }
    }

    /**
     * One restore call per list entry, so duplicate IDs are restored twice; with no products
     * loaded nothing is posted.
     */
    public final void restoreAllPurchases() {
        if(products.size() != 0) {
            bfgManager.getParentViewController().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Product prod : products) {

                        bfgPurchase.sharedInstance().restorePurchase(prod.getProductID());
                    }
                }
            });
        }

    }

    /**
     * Only clears the flag and logs; lists and any prices already set are kept.
     */
    public void productInfoUpdateFailed() {
        productInfoFetched = false;
        Context ctx = context.get();
        if (ctx == null) {
            Log.e(TAG, "Context is null at the time of product info update failure");
        }
        else {
            Log.e(TAG, "Error when updating product info");
        }
    }

    /**
     * This method parses the JSON-formatted array of product information and stores it in the
     * instance's product info array. If the context is null or top-level parsing fails, then
     * nothing is done.
     *
     * @param productInfoJSON The JSON-formatted array of Product information.
     */
    private void parseProducts(String productInfoJSON) {
        JSONArray productsJSON = null;
        Context ctx = context.get();
        if (ctx == null) {
            Log.e(TAG, "Context is null at the time of product info update failure");
            return;
        }
        try {
            productsJSON = new JSONArray(productInfoJSON);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (productsJSON != null) {
            // Cleared only after the top-level array parsed; if an entry is not an object, lacks a
            // required key or has a non-integer amount, the loop stops, the list keeps only the
            // entries before it, and the price query is skipped.
            products.clear();
            try {
                for (int i = 0; i < productsJSON.length(); i++) {
                    JSONObject product = (JSONObject) productsJSON.get(i);
                    String productID = product.getString("product_id");
                    // Every key except product_icon is required; a missing icon is stored as null.
                    Product newProduct = new Product(
                            productID,
                            product.getString("name"),
                            product.getString("cost"),
                            product.getInt("amount"),
                            product.getString("type"),
                            product.getString("currency"),
                            product.has("product_icon") ? product.getString("product_icon") : null);

                    products.add(newProduct);
                }

                PurchaseManager.getInstance(ctx).queryProductInformation(products, this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same parsing and partial-failure rules as parseProducts, applied to packages, with no price
     * query afterwards.
     */
    private void parsePackages(String packageInfoJSON) {
        JSONArray packagesJSON = null;
        Context ctx = context.get();
        if (ctx == null) {
            Log.e(TAG, "Context is null at the time of product info update failure");
            return;
        }
        try {
            packagesJSON = new JSONArray(packageInfoJSON);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (packagesJSON != null) {
            packages.clear();
            try {
                for (int i = 0; i < packagesJSON.length(); i++) {
                    JSONObject product = (JSONObject) packagesJSON.get(i);
                    String productID = product.getString("product_id");
                    Product newProduct = new Product(
                            productID,
                            product.getString("name"),
                            product.getString("cost"),
                            product.getInt("amount"),
                            product.getString("type"),
                            product.getString("currency"),
                            product.has("product_icon") ? product.getString("product_icon") : null);

                    packages.add(newProduct);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    /**
     * Filters packages, not products, by exact type "coins", in list order; returns a new list,
     * empty when none match.
     */
    public ArrayList<Product> getCoinProducts() {
        ArrayList<Product> results = new ArrayList<Product>();
        for (int i = 0; i < packages.size(); i++) {
            Product p = packages.get(i);
            if (p.getType().equals("coins")) {
                results.add(p);
            }
        }
        return results;
    }

    public ArrayList<Product> getCrystalProducts() {
        ArrayList<Product> results = new ArrayList<Product>();
        for (int i = 0; i < packages.size(); i++) {
            Product p = packages.get(i);
            if (p.getType().equals("crystals")) {
                results.add(p);
            }
        }
        return results;
    }

    /**
     * Returns the first crystal package in list order whose amount is at least the request, else
     * the first crystal package; e.g. amounts 10, 50, 100 give 50 for a request of 40 and 10 for
     * 500. The choice follows list order, not the smallest sufficient amount, and is null with no
     * crystal packages.
     */
    public Product getCrystalPackageForCrystalAmount(int amount) {
        Product crystalPackage = null;
        for (int i = 0; i < packages.size(); i++) {
            Product p = packages.get(i);
            if (p.getType().equals("crystals")) {
                if (p.getAmount() >= amount) {
                    crystalPackage = p;
                    break;
                }
                else if (crystalPackage == null) {
                    crystalPackage = p;
                }
            }
        }
        return crystalPackage;
    }

    /**
     * Picks a crystal package as above, parses its cost as an integer, then returns the first coin
     * entry in products whose amount covers it, else the first coin entry; e.g. cost "120" with
     * coin amounts 100, 250 gives 250. Integer.parseInt throws if the cost is not a plain integer,
     * and the result is null with no crystal package or no coin product.
     */
    public Product getCoinPackageForCrystalAmount(int amount) {
        Product coinPackage = null;
        Product crystalPackage = getCrystalPackageForCrystalAmount(amount);
        if (crystalPackage != null) {
            for (int i = 0; i < products.size(); i++) {
                Product p = products.get(i);
                if (p.getType().equals("coins")) {
                    if (p.getAmount() >= Integer.parseInt(crystalPackage.getCost())) {
                        coinPackage = p;
                        break;
                    }
                    else if (coinPackage == null) {
                        coinPackage = p;
                    }
                }
            }
        }
        return coinPackage;
    }

    public boolean isProductInfoFetched() {
        return productInfoFetched;
    }

    /**
     * First exact, case-sensitive ID match in list order, or null.
     */
    public Product getProductForProductID(String productID) {
        Product result = null;
        for (int i = 0; i < products.size(); i++) {
            Product p = products.get(i);
            if (p.getProductID().equals(productID)) {
                result = p;
                break;
            }
        }
        return result;
    }

    public Product getPackageForProductID(String productID) {
        Product result = null;
        for (int i = 0; i < packages.size(); i++) {
            Product p = packages.get(i);
            if (p.getProductID().equals(productID)) {
                result = p;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the live set; consumeAllPurchases swaps in a new set rather than changing it, so a
     * held reference keeps the older one.
     */
    public Set<String> getSkuSet() {
        return skuSet;
    }

    /**
     * New list copied from the set, in HashSet iteration order.
     */
    public List<String> getSkuList() {
        List<String> result = new LinkedList<String>();
        result.addAll(skuSet);
        return result;
    }

    /**
     * Matches the product title with exact, case-sensitive equality; first match wins, null when
     * none.
     */
    public Product getProductByName(String name) {
        Product result = null;
        for (int i = 0; i < products.size(); i++) {
            Product p = products.get(i);
            if (p.getProductTitle().equals(name)) {
                result = p;
                break;
            }
        }
        return result;
    }
}
