/*
 * Binds the spinner image of a SpinnerCell holder to its view in source and clears it on unbind.
 */
package com.tordazo.lifelinebase;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SequenceNodeRecyclerViewAdapter$SpinnerCell_ViewBinding implements Unbinder {
  private SequenceNodeRecyclerViewAdapter.SpinnerCell target;

  @UiThread
  public SequenceNodeRecyclerViewAdapter$SpinnerCell_ViewBinding(
      SequenceNodeRecyclerViewAdapter.SpinnerCell target, View source) {
    this.target = target;

    // Required lookup: construction throws if source lacks this id or the view is not an
    // ImageView.
    target.spinner = Utils.findRequiredViewAsType(source, R.id.spinner_anim, "field 'spinner'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SequenceNodeRecyclerViewAdapter.SpinnerCell target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spinner = null;
  }
}
