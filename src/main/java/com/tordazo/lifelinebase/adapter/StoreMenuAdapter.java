/*
 * Binds store products to holders. Coin packs of 156 or more use a large layout, and all others
 * use a grid layout. For items priced in usd, the displayed values come from the ProductManager
 * entry with the same product id. Each bind fills in the title, amount, cost, a savings percentage
 * measured against a base rate, the currency icon and the package image, and crystal packs switch
 * to green artwork.
 */
package com.tordazo.lifelinebase.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordazo.lifelinebase.ProductManager;
import com.tordazo.lifelinebase.PurchaseManager;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.model.Product;
import com.tordazo.lifelinebase.model.StoreMenuItem;

import java.util.List;

public class StoreMenuAdapter extends RecyclerView.Adapter<StoreMenuItem> {

    private static final int NORMAL = 0;
    public static final int BIG = 1;
    private final Context context;
    private List<Product> itemList;

    public StoreMenuAdapter(Context context, List<Product> itemList) {
        super();
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        Product product = itemList.get(position);
        // For example, a coins product of 200 gets BIG, while a coins product of 100 or any
        // crystals product gets NORMAL.
        return (product.getType().equals("coins") && (product.getAmount() >= 156)) ? BIG : NORMAL;

    }

    @Override
    public StoreMenuItem onCreateViewHolder(final ViewGroup parent, int viewType) {
        StoreMenuItem item = null;
        if (viewType == BIG) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_big_item_layout, parent, false);
            item = new StoreMenuItem(layoutView);
        } else {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_grid_item, parent, false);
            item = new StoreMenuItem(layoutView);
        }


        return item;
    }

    @Override
    public void onBindViewHolder(StoreMenuItem holder, int position) {
        Product prodPackage =  itemList.get(position);
        Product product = prodPackage;
        if("usd".equals(prodPackage.getCurrencyType())){
            // For usd entries the list item is used only for its id, and the ProductManager entry
            // supplies every value shown below.
            product = ProductManager.getInstance().getProductForProductID(prodPackage.getProductID());
        }
        holder.setContext(context);
        holder.setProductID(product.getProductID());
        holder.setTitle(product.getProductTitle());
        holder.setCurrencyAmountText(product.getAmount());
        holder.setCurrencyCostText(product.getCost());
        if(product.getType().equals("coins")){
            // Coins use 3 per 0.99 as the base rate. A pack costing 4.95 with 20 coins expects
            // 4.95 / 0.99 * 3 = 15, so it shows (20 - 15) / 15 = 33 percent. A 7-coin pack hides
            // the savings instead.
            float baseCost = 0.99f;
            int baseAmt = 3;
            if(product.getAmount() == 7) {
                holder.hideSavingsAmount();
            }else {
                float expectedAmount = ((product.getCostFloat() / baseCost) * baseAmt);
                float percent = (product.getAmount() - expectedAmount) / expectedAmount;
                // Rounded to the nearest whole percent. A pack below the base rate gives a
                // negative value.
                holder.setSavingsAmountText((int) Math.round(percent * 100f));
            }
        } else {
            // Other currencies use 10 per 1.00 as the base. A pack of exactly 10 hides the
            // savings, while 25 for 2.00 expects 20 and shows 25 percent.
            float baseCost = 1f;
            int baseAmt = 10;
            if(product.getAmount() == baseAmt) {
                holder.hideSavingsAmount();
            } else {
                float expectedAmount = ((product.getCostFloat() / baseCost) * baseAmt);
                float percent = (product.getAmount() - expectedAmount) / expectedAmount;
                holder.setSavingsAmountText((int) Math.round(percent * 100f));
            }
        }
        holder.setCurrencyCostIcon(product.getType());
        holder.setCurrencyPackageImageResource(PurchaseManager.getInstance(context).getIconResourceFromIconString(product.getIcon()));
        // Only crystal packs switch to the green background, header and buy button.
        if(product.getType().equals("crystals")){
            holder.setBackgroundImage(R.drawable.currency_pack_background_green);
            holder.setHeaderImage(R.drawable.currency_pack_header_green);
            holder.setPackageCostContainerBackground(R.drawable.currency_buy_button_green);
        }
        holder.updateBigItemImage();


    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public List<Product> getItemList() {
        return itemList;
    }

    public void setItemList(List<Product> itemList) {
        this.itemList = itemList;
    }
}
