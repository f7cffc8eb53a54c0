/*
 * Shows a confirmation popup before rewinding the story to a waypoint. The caller sets the
 * waypoint, its description and, optionally, a parent dialog before showing it. Confirming posts a
 * TRIGGER_WAYPOINT notification with the waypoint in a JSON object, then dismisses the parent and
 * this dialog; declining or closing only dismisses this one. The waypoint and description are
 * saved in onSaveInstanceState and read back in onCreateDialog, so they survive recreation.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.R;

import org.json.JSONObject;

public class RewindConfirmationDialog extends DialogFragment
{
	/**
	 * Null until the binding runs in onCreateDialog.
	 */
	@BindView(R.id.rewind_text)
    TextView rewindText;

	@BindView(R.id.confirm_rewind)
	Button confirmRewind;

	// The waypoint to rewind to
	private String waypoint = null;
	// The description of the waypoint
	private String waypointDescription = "";
	// The parent dialog to close too
	private DialogFragment parent = null;

	private LayoutInflater inflater;

	@BindView(R.id.decline_rewind)
	Button declineRewind;


	@Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        // After recreation the setters are not called again, so both values come from the saved
        // bundle; a missing description falls back to an empty string.
        if (savedInstanceState != null) {
            waypoint = savedInstanceState.getString("waypoint");
            waypointDescription = savedInstanceState.getString("waypointDescription", "");
        }

        final Activity activity = getActivity();

        // With setCancelable(false) and setCanceledOnTouchOutside(false), neither the back key nor
        // a tap outside closes the popup, so only the three bound buttons end it.
        Dialog rewindConfirmationDialog = new Dialog(activity, R.style.PopupDialog);
        inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_rewind_confirmation, null, false);
        rewindConfirmationDialog.setTitle(null);
        rewindConfirmationDialog.setCancelable(false);
        rewindConfirmationDialog.setContentView(v);
        rewindConfirmationDialog.setCanceledOnTouchOutside(false);
        if (rewindConfirmationDialog.getWindow() != null) {
            rewindConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // This must come after setContentView so the bound ids exist in the window's view tree,
        // because confirmRewind and rewindText are used just below.
        ButterKnife.bind(this, rewindConfirmationDialog.getWindow().getDecorView());
        DialogUtil.getInstance().setScreenOptions(rewindConfirmationDialog);

		assert waypoint != null;
		// For example, a description of "Chapter 3" gives the button text "Yes, Rewind to Chapter
		// 3!".
		confirmRewind.setText("Yes, Rewind to " + waypointDescription + "!");
		rewindText.setText("Just wanted to let you know that rewinding to a checkpoint only affects your game experience.\n\n" +
				"All achievements and purchases will be saved");

		return rewindConfirmationDialog;
    }

    @OnClick(R.id.confirm_rewind)
    public void rewind(View v) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        // The notification is posted only when a default center exists, but both dialogs are
        // dismissed either way.
        if (nc != null)
        {
            JSONObject json = new JSONObject();
            try {
                json.put("waypoint", waypoint);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Listeners for TRIGGER_WAYPOINT read the waypoint from the "waypoint" key of this
            // JSON.
            NSNotification notification = NSNotification.notificationWithName("TRIGGER_WAYPOINT", json);
            nc.postNotification(notification, 0);
        }

        // Dismiss all of the dialogs
        if (parent != null) {
            // Closing the parent as well means no screen of the rewind flow stays open after
            // confirming.
            parent.dismiss();
        }
        RewindConfirmationDialog.this.dismiss();
    }

    @OnClick(R.id.decline_rewind)
    public void decline(View v) {
        RewindConfirmationDialog.this.dismiss();
    }

    @OnClick(R.id.rewind_close_confirm)
	public void close(View v)
	{
		RewindConfirmationDialog.this.dismiss();
	}


	/**
	 * Set the waypoint to rewind to.
	 * @param waypoint
	 */
	public void setWaypoint(String waypoint)
	{
		this.waypoint = waypoint;
	}

	
	/**
	 * Set the waypoint description.
	 * @param description
	 */
	public void setWaypointDescription(String description)
	{
        waypointDescription = description;
	}


	/**
	 * Optional; only a confirmed rewind dismisses the parent.
	 */
	public void setParent(DialogFragment parent)
	{
		this.parent = parent;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreateDialog.
		outState.putString("waypoint", waypoint);
		outState.putString("waypointDescription", waypointDescription);
	}
}
