/*
 * Connects FtueLifecycleDialog's button and root fields and its click handler to views found under
 * a source view, and undoes this in unbind. The constructor throws if either view is missing. It
 * keeps the button view so unbind can clear its listener.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class FtueLifecycleDialog_ViewBinding implements Unbinder {
  private FtueLifecycleDialog target;

  private View ftueCycleButtonView;

  @UiThread
  public FtueLifecycleDialog_ViewBinding(final FtueLifecycleDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ftue_cycle_button, "field 'ftueCycleButton' and method 'letsGoButton'");
    target.ftueCycleButton = Utils.castView(view, R.id.ftue_cycle_button, "field 'ftueCycleButton'", Button.class);
    ftueCycleButtonView = view;
    // The debouncing listener collapses rapid repeated taps, so one burst of taps triggers
    // letsGoButton once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.letsGoButton();
      }
    });
    target.ftueRoot = Utils.findRequiredViewAsType(source, R.id.ftue_root, "field 'ftueRoot'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FtueLifecycleDialog target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ftueCycleButton = null;
    target.ftueRoot = null;

    ftueCycleButtonView.setOnClickListener(null);
    ftueCycleButtonView = null;
  }
}
