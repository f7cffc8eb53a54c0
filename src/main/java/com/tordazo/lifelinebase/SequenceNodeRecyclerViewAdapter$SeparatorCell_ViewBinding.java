/*
 * Binds the container and image of a SeparatorCell holder to views found in source, and releases
 * both in unbind.
 */
package com.tordazo.lifelinebase;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SequenceNodeRecyclerViewAdapter$SeparatorCell_ViewBinding implements Unbinder {
  private SequenceNodeRecyclerViewAdapter.SeparatorCell target;

  @UiThread
  public SequenceNodeRecyclerViewAdapter$SeparatorCell_ViewBinding(
      SequenceNodeRecyclerViewAdapter.SeparatorCell target, View source) {
    this.target = target;

    // Both views are required. A missing id, or a view of another type, throws, and the field
    // description passed here is used to name the field.
    target.separatorContainer = Utils.findRequiredViewAsType(source, R.id.separator_container, "field 'separatorContainer'", LinearLayout.class);
    target.separatorImage = Utils.findRequiredViewAsType(source, R.id.separator_image, "field 'separatorImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SequenceNodeRecyclerViewAdapter.SeparatorCell target = this.target;
    // A binding can be unbound once; calling unbind again throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.separatorContainer = null;
    target.separatorImage = null;
  }
}
