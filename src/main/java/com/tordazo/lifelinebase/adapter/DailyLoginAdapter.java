/*
 * Renders the daily-login items in a RecyclerView grid. Each position is its own view type, so
 * onCreateViewHolder picks a layout from the item at that index: an arrow gets the corner,
 * vertical or plain arrow layout; a blank item gets the plain arrow layout; a day cell gets the
 * special or normal layout. onBindViewHolder binds a possibly different index, swapping 5 with 9
 * and 6 with 8. In a five-column grid this reverses the middle row.
 */
package com.tordazo.lifelinebase.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.model.DailyLoginItem;
import com.tordazo.lifelinebase.model.DailyLoginItemViewHolder;

import java.util.List;

public class DailyLoginAdapter extends RecyclerView.Adapter<DailyLoginItemViewHolder> {

    private Context context;
    private List<DailyLoginItem> itemList;

    public DailyLoginAdapter(Context context, List<DailyLoginItem> itemList) {
        this.itemList = itemList;
        this.context = context;
    }

    /**
     * Returning the position makes every position a distinct view type, so a holder is never
     * recycled into another position and the layout chosen for an index stays tied to it.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public DailyLoginItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView;
        DailyLoginItemViewHolder rcv;
        // This looks up the unswapped index. In the list built by DailyLoginDialog, positions 5
        // and 9 both hold day cells and positions 6 and 8 both hold arrows, so the swap at bind
        // time keeps the same kind of item.
        DailyLoginItem item = itemList.get(viewType);
        if(item.isArrow()) {
            // Index 10 is the arrow that starts the third row of DailyLoginDialog's list, directly
            // below index 5, so it takes the corner layout.
            if(viewType==10) {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_login_item_arrow_corner_view_holder, parent, false);
                rcv = new DailyLoginItemViewHolder(layoutView, viewType);
            } else if(item.isVertical()) {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_login_item_arrow_vertical_view_holder, parent, false);
                rcv = new DailyLoginItemViewHolder(layoutView, viewType);
            } else {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_login_item_arrow_view_holder, parent, false);
                rcv = new DailyLoginItemViewHolder(layoutView, viewType);
            }
        } else if(item.isBlank()) {
            layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_login_item_arrow_view_holder, parent, false);
            rcv = new DailyLoginItemViewHolder(layoutView, viewType);
        } else {
            if(item.isSpecial()) {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_login_item_special_view_holder, parent, false);
                rcv = new DailyLoginItemViewHolder(layoutView, viewType);
            } else {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_login_item_view_holder, parent, false);
                rcv = new DailyLoginItemViewHolder(layoutView, viewType);
            }
        }
        return rcv;
    }

    @Override
    public void onBindViewHolder(DailyLoginItemViewHolder holder, int position) {
        // Swap grid positions 5/9 and 6/8
        int finalPosition = position;
        if(position==5) {
            finalPosition = 9;
        } else if(position==9) {
            finalPosition = 5;
        } else if(position==6) {
            finalPosition = 8;
        } else if(position==8) {
            finalPosition = 6;
        }
        DailyLoginItem item = itemList.get(finalPosition);
        // A blank item is hidden and then still initialized. Because holders are not shared
        // between positions, a hidden holder is not reused for a visible item.
        if(item.isBlank()) {
            holder.hide();
        }
        holder.initialize(item, finalPosition);
    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }

    /**
     * The RecyclerView is not notified here, so the caller must trigger a refresh for the new list
     * to show.
     */
    public void setItemList(List<DailyLoginItem> itemList) {
        this.itemList = itemList;
    }
}
