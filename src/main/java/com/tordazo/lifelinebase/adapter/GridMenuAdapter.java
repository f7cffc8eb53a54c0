/*
 * Binds grid menu items to holders, with one view type per position. When an item asks for dynamic
 * sizing and the layout manager set on the adapter is a horizontal StaggeredGridLayoutManager
 * whose span count equals the item's height, the item is laid out across all spans.
 */
package com.tordazo.lifelinebase.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.model.GridItem;
import com.tordazo.lifelinebase.model.GridMenuItem;

import java.util.List;

public class GridMenuAdapter extends RecyclerView.Adapter<GridMenuItem> {

	private final List<GridItem> itemList;
	private final Context context;
	private RecyclerView.LayoutManager manager;

	public GridMenuAdapter(Context context, List<GridItem> itemList) {
		super();
		this.itemList = itemList;
		this.context = context;
	}

	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, so a holder is only recycled for the same position.
		return position;
	}

	@Override
	public GridMenuItem onCreateViewHolder(final ViewGroup parent, int viewType) {
		// Inflated with no parent, so the layout params from the root of grid_item are not
		// applied. The staggered case below sets its own params.
		View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, null);
		return new GridMenuItem(layoutView);
	}

	@Override
	public void onBindViewHolder(GridMenuItem holder, int position) {
		final GridItem item = itemList.get(position);
		holder.setItem(item, context);

		if (item.isDynamicSizing()) {
			// instanceof is false for null, so a missing manager simply skips the resize.
			if (manager != null && manager instanceof StaggeredGridLayoutManager) {
				StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) manager;
				if (staggeredGridLayoutManager.getOrientation() == StaggeredGridLayoutManager.HORIZONTAL &&
						staggeredGridLayoutManager.getSpanCount() == item.getHeight()) {
					StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Makes the item cover every span. For example, a height of 3 on a 3-span
					// horizontal grid fills the whole column.
					layoutParams.setFullSpan(true);
					holder.itemView.setLayoutParams(layoutParams);
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return itemList.size();
	}

	public RecyclerView.LayoutManager getManager() {
		return manager;
	}

	public void setManager(RecyclerView.LayoutManager manager) {
		this.manager = manager;
	}
}
