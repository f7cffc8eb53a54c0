/*
 * Binds an array of GalleryItem to rows inflated from gallery_item. Each row shows the item's
 * title and loads its URL into the image with Glide, tied to the activity. A tap opens an
 * ImageDialog with that URL and the item's download flag. setGalleryList swaps the whole array and
 * redraws every row.
 */
package com.tordazo.lifelinebase.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.dialogs.ImageDialog;
import com.tordazo.lifelinebase.model.GalleryItem;

/**
 * One horizontal strip of gallery thumbnails. A tap opens the image full screen in ImageDialog.
 */
public class GalleryListAdapter extends RecyclerView.Adapter<GalleryListAdapter.GalleryItemHolder> {

    private final Activity activity;
    /**
     * Starts empty, so getItemCount returns 0 until setGalleryList is called.
     */
    private GalleryItem[] galleryList = new GalleryItem[0];

    public GalleryListAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setGalleryList(GalleryItem[] galleryList) {
        this.galleryList = galleryList;
        // No per-item change is reported, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public GalleryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
        return new GalleryItemHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(GalleryItemHolder holder, int position) {
        // The item is final so the click listener captures this row's item. The listener is set
        // again on each bind, so a recycled row opens its current item.
        final GalleryItem item = galleryList[position];
        holder.title.setText(item.getTitle());
        Glide.with(activity).load(item.getUrl()).into(holder.image);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageDialog imageDialog = new ImageDialog();
                imageDialog.setImageURL(item.getUrl());
                imageDialog.setCanDownload(item.isCanDownload());
                // The cast needs the adapter's activity to be a FragmentActivity, or the tap
                // throws a ClassCastException.
                imageDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "ImageDialog");
            }
        });
    }

    @Override
    public int getItemCount() {
        return galleryList.length;
    }

    static class GalleryItemHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        GalleryItemHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.gallery_item_image);
            title = (TextView) itemView.findViewById(R.id.gallery_item_title);
        }
    }
}
