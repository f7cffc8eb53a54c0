/*
 * Binds GuidedStartDialog's button container by id on construction and fails if the view is
 * missing or is not a LinearLayout. unbind clears the field and throws if called twice.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class GuidedStartDialog_ViewBinding implements Unbinder {
  private GuidedStartDialog target;

  @UiThread
  public GuidedStartDialog_ViewBinding(GuidedStartDialog target, View source) {
    this.target = target;

    target.buttonContainer = Utils.findRequiredViewAsType(source, R.id.button_container, "field 'buttonContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GuidedStartDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonContainer = null;
  }
}
