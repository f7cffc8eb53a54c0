/*
 * Wires the rewind confirmation dialog's views and clicks. The constructor finds each required
 * view under the given source view, stores the text view and the two buttons in the dialog's
 * fields, and attaches click listeners that call rewind, decline or close. Each clickable view is
 * also kept here so unbind can detach its listener and clear every reference.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class RewindConfirmationDialog_ViewBinding implements Unbinder {
  private RewindConfirmationDialog target;

  /**
   * Holds the confirm button, the decline button and the close view, so unbind can remove their
   * listeners.
   */
  private View view2131821123;

  private View view2131821124;

  private View view2131821120;

  @UiThread
  public RewindConfirmationDialog_ViewBinding(RewindConfirmationDialog target, View source) {
    this.target = target;

    View view;
    // A required lookup fails with a message naming the field or method when the id is not found
    // under source.
    target.rewindText = Utils.findRequiredViewAsType(source, R.id.rewind_text, "field 'rewindText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.confirm_rewind, "field 'confirmRewind' and method 'rewind'");
    target.confirmRewind = Utils.castView(view, R.id.confirm_rewind, "field 'confirmRewind'", Button.class);
    view2131821123 = view;
    // The debouncing listener drops rapid repeat clicks, so one tap cannot post the rewind twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rewind(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.decline_rewind, "field 'declineRewind' and method 'decline'");
    target.declineRewind = Utils.castView(view, R.id.decline_rewind, "field 'declineRewind'", Button.class);
    view2131821124 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.decline(p0);
      }
    });
    // The close view has no field in the dialog, only a click method.
    view = Utils.findRequiredView(source, R.id.rewind_close_confirm, "method 'close'");
    view2131821120 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RewindConfirmationDialog target = this.target;
    // A second unbind throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rewindText = null;
    target.confirmRewind = null;
    target.declineRewind = null;

    // Detaching the listeners stops the views from holding the dialog through the anonymous
    // classes.
    view2131821123.setOnClickListener(null);
    view2131821123 = null;
    view2131821124.setOnClickListener(null);
    view2131821124 = null;
    view2131821120.setOnClickListener(null);
    view2131821120 = null;
  }
}
