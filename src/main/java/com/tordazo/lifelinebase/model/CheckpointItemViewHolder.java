/*
 * Binds one checkpoint HUD cell from a CheckpointItem and its place in the list. initialize runs
 * on every bind: it hides the "you" marker, leaves arrow cells alone, picks the node image, and
 * sets or clears the tap listener, which opens a RewindConfirmationDialog for the item's waypoint
 * and title. handleYouIndicator shows the marker and must be called after initialize, because
 * initialize hides it again.
 */
package com.tordazo.lifelinebase.model;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.spyhunter99.supertooltips.ToolTipRelativeLayout;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.dialogs.RewindConfirmationDialog;
import com.tordazo.lifelineengine.GameManager;

import java.util.List;

/**
 * One cell of the checkpoint HUD: a checkpoint node at even positions, an arrow between nodes at
 * odd ones. A tap on a reached checkpoint asks to rewind to it. "Finish" marks the chapter's end
 * and is not a rewind target.
 */
public class CheckpointItemViewHolder extends RecyclerView.ViewHolder {

    private final ImageView icon;
    private final View youIndicator;

    /**
     * Either view may be missing from a cell's layout, which is why every use checks for null.
     */
    public CheckpointItemViewHolder(View itemView, int viewType) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.checkpoint_item_icon);
        youIndicator = itemView.findViewById(R.id.checkpoint_you_indicator);
    }

    public void initialize(final CheckpointItem item, int position, ToolTipRelativeLayout toolTipRelativeLayout,
                           final Context context, List<CheckpointItem> itemList) {
        // Holders are reused, so the marker is reset on each bind rather than left over from a
        // previous item.
        if (youIndicator != null) {
            youIndicator.setVisibility(View.INVISIBLE);
        }
        // Arrow cells carry no checkpoint.
        if (icon == null || item.isSegment()) {
            return;
        }

        // The last entry gets the current-node image even when hidden; in a list of five, for
        // example, that is the item at position 4.
        if (position == itemList.size() - 1) {
            icon.setImageResource(R.drawable.node_current);
        } else if (item.isHidden()) {
            icon.setImageResource(R.drawable.node_locked);
        } else {
            icon.setImageResource(R.drawable.node_unlocked);
        }

        if (item.isHidden() || "Finish".equals(item.getWaypoint())) {
            // The listener is cleared explicitly because a reused holder may still hold one from a
            // reachable item.
            itemView.setOnClickListener(null);
        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                    RewindConfirmationDialog rewindDialog = new RewindConfirmationDialog();
                    rewindDialog.setWaypoint(item.getWaypoint());
                    rewindDialog.setWaypointDescription(item.getTitle());
                    // context must be a FragmentActivity, or the cast throws on tap.
                    rewindDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "RewindConfirmationDialog");
                }
            });
        }
    }

    public void handleYouIndicator() {
        if (youIndicator != null) {
            youIndicator.setVisibility(View.VISIBLE);
        }
    }
}
