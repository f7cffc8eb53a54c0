/*
 * Fills a fixed nine-cell grid with checkpoints. Each cell's checkpoint comes from the reached
 * array first and from the full array otherwise, with cells 3 and 5 swapped in order. Each visible
 * cell shows a node image for the current, unlocked or locked state, and cells beyond both arrays
 * are left invisible.
 */
package com.tordazo.lifelinebase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordazo.lifelinebase.R;
import com.tordazo.lifelineengine.data.Checkpoint;

class CheckpointAdapter extends BaseAdapter {
    private final Context context;
    private final Checkpoint[] checkpoints;
    private final Checkpoint[] reachedCheckpoints;

    public CheckpointAdapter(Context context, Checkpoint[] checkpoints, Checkpoint[] reachedCheckpoints) {
        super();
        this.context = context;
        this.checkpoints = checkpoints;
        this.reachedCheckpoints = reachedCheckpoints;
    }

    @Override
    public int getCount() {
        // The grid always has nine cells, however many checkpoints exist. Positions beyond both
        // arrays yield null and become invisible cells.
        return 9;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        int adjustedPosition = getAdjustedPosition(position);

        // A reached checkpoint takes precedence over the full list at the same index. With 2
        // reached and 6 total, index 1 comes from reachedCheckpoints and index 4 from checkpoints.
        if (adjustedPosition < reachedCheckpoints.length)
            return reachedCheckpoints[adjustedPosition];
        else if (adjustedPosition < checkpoints.length)
            return checkpoints[adjustedPosition];
        else
            return null;
    }

    @Override
    public View getView(int position, View nestedView, ViewGroup parent) {
        Checkpoint checkpoint = (Checkpoint) getItem(position);
        // A new view is inflated on every call, and nestedView is never reused.
        View v = LayoutInflater.from(context).inflate(R.layout.checkpoint_cell, null, false);

        if (checkpoint == null) {
            v.setVisibility(View.INVISIBLE);
        } else {
            TextView text = (TextView) v.findViewById(R.id.checkpoint_cell_text);
            text.setText((checkpoint).title);

            ImageView image = (ImageView) v.findViewById(R.id.checkpoint_cell_image);

            int adjustedPosition = getAdjustedPosition(position);

            // The last reached index is the current node. With 3 reached, index 2 is current,
            // indexes 0 and 1 are unlocked, and index 3 onward is locked with its title blanked.
            // The index used is the adjusted one, so position 5 is judged as index 3.
            if (adjustedPosition == reachedCheckpoints.length - 1) {
                image.setImageResource(R.drawable.node_current);
            }
            else if (adjustedPosition < reachedCheckpoints.length) {
                image.setImageResource(R.drawable.node_unlocked);
            }
            else {
                image.setImageResource(R.drawable.node_locked);
                text.setText("");
            }
        }

        return v;
    }

    /**
     * Swaps positions 3 and 5 and leaves the others unchanged, so the cell at position 3 shows
     * checkpoint 5 and the reverse. Applying it twice gives back the original position.
     */
    private int getAdjustedPosition(int position) {
        int adjustedPosition = position;
        if (position == 3) {
            adjustedPosition = 5;
        } else if (position == 5) {
            adjustedPosition = 3;
        }
        return adjustedPosition;
    }
}
