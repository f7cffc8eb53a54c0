/*
 * Connects GenericDialog's close-area field to its view by id on construction and clears it on
 * unbind. Construction fails if the view is missing or is not a LinearLayout, and a second unbind
 * throws.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class GenericDialog_ViewBinding implements Unbinder {
  private GenericDialog target;

  @UiThread
  public GenericDialog_ViewBinding(GenericDialog target, View source) {
    this.target = target;

    target.mCloseDialogLinear = Utils.findRequiredViewAsType(source, R.id.dialog_close_linear_layout, "field 'mCloseDialogLinear'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GenericDialog target = this.target;
    // Nulling target below is what makes unbind one-shot.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCloseDialogLinear = null;
  }
}
