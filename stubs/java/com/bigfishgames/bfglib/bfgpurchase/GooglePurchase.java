// Stand-in for the bfglib Google Play purchase record: sku, receipt and signature.
package com.bigfishgames.bfglib.bfgpurchase;

public class GooglePurchase {
    private final String sku;
    private final String receipt;
    private final String signature;

    public GooglePurchase(String sku, String receipt, String signature) {
        this.sku = sku;
        this.receipt = receipt;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }
}
