/*
 * Connects a DebugDialog to its inflated layout. The constructor looks up each view by id and
 * casts it into the matching field of the dialog. For clickable views it also installs a listener
 * that forwards the click to the dialog's handler method. The seven clickable views are kept here
 * so that unbind can detach their listeners and clear the dialog's fields, after which the binding
 * cannot be reused.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class DebugDialog_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; a null value marks the binding as already
   * released.
   */
  private DebugDialog target;

  /**
   * These seven fields hold the views that received click listeners, one per handler, so unbind
   * can still reach them. The email button is kept only here, and mDebugVariables and the two
   * variable text fields get no listener.
   */
  private View view2131821049;

  private View view2131821050;

  private View view2131821052;

  private View view2131821059;

  private View view2131821054;

  private View view2131821057;

  private View view2131821051;

  @UiThread
  public DebugDialog_ViewBinding(DebugDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from source, and the quoted text names the
    // field and method in that error. castView fails in the same way when the view is not a
    // Button.
    view = Utils.findRequiredView(source, R.id.rewind_enabled_button, "field 'mRewindEnabled' and method 'toggleRewindMode'");
    target.mRewindEnabled = Utils.castView(view, R.id.rewind_enabled_button, "field 'mRewindEnabled'", Button.class);
    view2131821049 = view;
    // The debouncing listener lets one click through and drops further clicks on any view bound
    // this way until the main thread has run again, so a double tap calls toggleRewindMode once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleRewindMode(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.super_fast_mode, "field 'mSuperFastModeEnabled' and method 'toggleSuperFastMode'");
    target.mSuperFastModeEnabled = Utils.castView(view, R.id.super_fast_mode, "field 'mSuperFastModeEnabled'", Button.class);
    view2131821050 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleSuperFastMode(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.trigger_game_over, "field 'mTriggerGameOver' and method 'triggerGameover'");
    target.mTriggerGameOver = Utils.castView(view, R.id.trigger_game_over, "field 'mTriggerGameOver'", Button.class);
    view2131821052 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.triggerGameover(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.close_debug_settings_dialog, "field 'mCloseDebugDialogButton' and method 'closeSettingsDialog'");
    target.mCloseDebugDialogButton = Utils.castView(view, R.id.close_debug_settings_dialog, "field 'mCloseDebugDialogButton'", ImageView.class);
    view2131821059 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeSettingsDialog(p0);
      }
    });
    target.mDebugVariables = Utils.findRequiredViewAsType(source, R.id.debug_variables, "field 'mDebugVariables'", TextView.class);
    view = Utils.findRequiredView(source, R.id.trigger_waypoint_button, "field 'mTriggerWaypoint' and method 'triggerWaypoint'");
    target.mTriggerWaypoint = Utils.castView(view, R.id.trigger_waypoint_button, "field 'mTriggerWaypoint'", Button.class);
    view2131821054 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.triggerWaypoint(p0);
      }
    });
    target.mTriggerWaypointEditText = Utils.findRequiredViewAsType(source, R.id.trigger_waypoint_text, "field 'mTriggerWaypointEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.set_variable_button, "field 'mSetVariableButton' and method 'setVariable'");
    target.mSetVariableButton = Utils.castView(view, R.id.set_variable_button, "field 'mSetVariableButton'", Button.class);
    view2131821057 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setVariable(p0);
      }
    });
    target.mVariableTextKey = Utils.findRequiredViewAsType(source, R.id.set_variable_text_key, "field 'mVariableTextKey'", EditText.class);
    target.mVariableTextValue = Utils.findRequiredViewAsType(source, R.id.set_variable_text_value, "field 'mVariableTextValue'", EditText.class);
    // The email button is bound only for its click, since DebugDialog keeps no field for it.
    view = Utils.findRequiredView(source, R.id.email_sequence, "method 'sendSequenceInEmail'");
    view2131821051 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendSequenceInEmail(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DebugDialog target = this.target;
    // Clearing target first makes a second unbind call throw rather than clear the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRewindEnabled = null;
    target.mSuperFastModeEnabled = null;
    target.mTriggerGameOver = null;
    target.mCloseDebugDialogButton = null;
    target.mDebugVariables = null;
    target.mTriggerWaypoint = null;
    target.mTriggerWaypointEditText = null;
    target.mSetVariableButton = null;
    target.mVariableTextKey = null;
    target.mVariableTextValue = null;

    // Removing the listeners means these views no longer hold references back to the dialog
    // through the forwarding listeners.
    view2131821049.setOnClickListener(null);
    view2131821049 = null;
    view2131821050.setOnClickListener(null);
    view2131821050 = null;
    view2131821052.setOnClickListener(null);
    view2131821052 = null;
    view2131821059.setOnClickListener(null);
    view2131821059 = null;
    view2131821054.setOnClickListener(null);
    view2131821054 = null;
    view2131821057.setOnClickListener(null);
    view2131821057 = null;
    view2131821051.setOnClickListener(null);
    view2131821051 = null;
  }
}
