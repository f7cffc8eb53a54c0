package com.tordazo.lifelinebase.model;

/**
 * A store product or package from product/iaps or product/all_packages. The cost is a string:
 * the server's value ("4.99" for "usd", a coin count for crystal packages) until the store's
 * formatted price ("$4.99") replaces it.
 */
public class Product {
    private final String productID;
    private final String name;
    private String cost;
    private final int amount;
    private final String type;
    private final String currency;
    private final String icon;

    public Product(String productID, String name, String cost, int amount, String type, String currency, String icon) {
        this.productID = productID;
        this.name = name;
        this.cost = cost;
        this.amount = amount;
        this.type = type;
        this.currency = currency;
        this.icon = icon;
    }

    public String getProductID() { return productID; }

    public String getProductTitle() { return name; }

    public String getCost() { return cost; }

    public void setCost(String cost) { this.cost = cost; }

    /**
     * Reads the number out of the cost, skipping currency signs: "$4.99" gives 4.99. A cost with
     * no number gives 0.
     */
    public float getCostFloat() {
        try {
            return Float.parseFloat(cost.replaceAll("[^0-9.]", ""));
        } catch (Exception e) {
            return 0f;
        }
    }

    public int getCostInteger() {
        return (int) getCostFloat();
    }

    /**
     * The cost's digits with the decimal point dropped: "$4.99" gives 499, "50" gives 50.
     */
    public int getCostIntegerNoDecimal() {
        try {
            return Integer.parseInt(cost.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    public int getAmount() { return amount; }

    /** "coins" or "crystals": what the product gives. */
    public String getType() { return type; }

    /** What the product is paid with: "usd" for store purchases, "coins" for crystal packages. */
    public String getCurrencyType() { return currency; }

    public String getIcon() { return icon; }
}
