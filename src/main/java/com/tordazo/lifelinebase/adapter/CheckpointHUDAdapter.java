/*
 * Binds a RecyclerView of checkpoint items in which even positions are checkpoint cells and odd
 * positions are arrows between them. The view type is the position itself, negated for an arrow in
 * the last slot, and onCreateViewHolder picks the layout from that type. Each holder gets its
 * item, its position, the shared tooltip layout and the whole list on bind. The last item, and any
 * item whose waypoint is "Finish", also has handleYouIndicator called.
 */
package com.tordazo.lifelinebase.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.spyhunter99.supertooltips.ToolTipRelativeLayout;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.model.CheckpointItem;
import com.tordazo.lifelinebase.model.CheckpointItemViewHolder;

import java.util.List;

public class CheckpointHUDAdapter extends RecyclerView.Adapter<CheckpointItemViewHolder> {


    private final Context context;
    private List<CheckpointItem> itemList;
    private ToolTipRelativeLayout toolTipRelativeLayout;

    public CheckpointHUDAdapter(Context context, List<CheckpointItem> itemList) {
        super();
        this.itemList = itemList;
        this.context = context;
    }


    @Override
    public int getItemViewType(int position) {
        // An arrow at the last position gets its own negative type so its holder is not reused
        // once the list grows.
        if (position % 2 == 1 && position == itemList.size() - 1) {
            // For example, with 4 items, position 3 is an odd last entry and gets type -3. Once a
            // fifth item is added, it goes back to type 3.
            return -position;
        }
        return position;
    }


    @Override
    public CheckpointItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckpointItemViewHolder rcv;
        // Even types, including 0, get the checkpoint cell layout. In Java -3 % 2 is -1, so
        // negative odd types skip this branch, get the white arrow layout, and the holder receives
        // the positive position.
        if (viewType % 2 == 0) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkpoint_item_view_holder, parent, false);
            rcv = new CheckpointItemViewHolder(layoutView, viewType);
        } else if (viewType < 0) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkpoint_item_arrow_white_view_holder, parent, false);
            rcv = new CheckpointItemViewHolder(layoutView, -viewType);
        } else {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkpoint_item_arrow_view_holder, parent, false);
            rcv = new CheckpointItemViewHolder(layoutView, viewType);
        }


        return rcv;
    }


    @Override
    public void onBindViewHolder(CheckpointItemViewHolder holder, int position) {
        CheckpointItem item = itemList.get(position);
        // The tooltip layout passed here stays null until setToolTipRelativeLayout is called.
        holder.initialize(item, position, toolTipRelativeLayout, context, itemList);
        if (position == itemList.size() - 1) {
            holder.handleYouIndicator();
        } else if("Finish".equals(item.getWaypoint())){
            holder.handleYouIndicator();
        }


    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Swaps the list without a notify call. getItemViewType, getItemCount and binding all read the
     * new list right away.
     */
    public void setItemList(List<CheckpointItem> itemList) {
        this.itemList = itemList;
    }

    public ToolTipRelativeLayout getToolTipRelativeLayout() {
        return toolTipRelativeLayout;
    }

    public void setToolTipRelativeLayout(ToolTipRelativeLayout toolTipRelativeLayout) {
        this.toolTipRelativeLayout = toolTipRelativeLayout;
    }

    /**
     * A linear scan for an item whose title equals the argument, skipping items with a null title.
     * It returns false for an empty list or a null argument.
     */
    public boolean isCheckpointInList(String checkpointTitle) {
        boolean result = false;
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).getTitle() != null) {
                if (itemList.get(i).getTitle().equals(checkpointTitle)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


}
