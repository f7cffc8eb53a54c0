/*
 * Binds product detail chapter items to holders, and each holder is initialized with its item and
 * the adapter's context. Every position has its own view type. The staggered layout manager is
 * kept for callers through its getter and setter, but this class does not read it.
 */
package com.tordazo.lifelinebase.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.model.ProductDetailsPageItem;
import com.tordazo.lifelinebase.model.ProductDetailsPageItemViewHolder;

import java.util.List;

public class ProductDetailsPageAdapter extends RecyclerView.Adapter<ProductDetailsPageItemViewHolder> {
    private final Context context;
    private StaggeredGridLayoutManager manager;
    private List<ProductDetailsPageItem> itemList;

    public ProductDetailsPageAdapter(Context context, List<ProductDetailsPageItem> itemList) {
        super();
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type means a holder is only reused for the same position.
        return position;
    }

    @Override
    public ProductDetailsPageItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflated with no parent view, so the root layout params of the chapter item are not
        // applied.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_details_chapter_item, null);
        ProductDetailsPageItemViewHolder productDetailsPageItemViewHolder = new ProductDetailsPageItemViewHolder(layoutView);
        return productDetailsPageItemViewHolder;
    }

    @Override
    public void onBindViewHolder(ProductDetailsPageItemViewHolder holder, int position) {
        final ProductDetailsPageItem item = itemList.get(position);
        holder.initialize(item, context);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public StaggeredGridLayoutManager getManager() {
        return manager;
    }

    public void setManager(StaggeredGridLayoutManager manager) {
        this.manager = manager;
    }

    /**
     * Replaces the list without a notify call. getItemCount and binding use the new list at once,
     * so the view refreshes only after a notify.
     */
    public void setItemList(List<ProductDetailsPageItem> itemList) {
        this.itemList = itemList;
    }
}
