// Stand-in for the bfglib Amazon purchase record: sku, receipt id and user id.
package com.bigfishgames.bfglib.bfgpurchase;

public class AmazonPurchase {
    private final String sku;
    private final String receiptId;
    private final String userId;

    public AmazonPurchase(String sku, String receiptId, String userId) {
        this.sku = sku;
        this.receiptId = receiptId;
        this.userId = userId;
    }

    public String getSku() {
        return sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getUserId() {
        return userId;
    }
}
