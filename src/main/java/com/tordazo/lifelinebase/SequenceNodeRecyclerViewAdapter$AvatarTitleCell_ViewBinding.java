/*
 * Connects the three view fields of an AvatarTitleCell holder to views inside its inflated layout,
 * then clears them in unbind. The constructor finds each field by resource id within source. Each
 * binding instance can be unbound only once.
 */
package com.tordazo.lifelinebase;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SequenceNodeRecyclerViewAdapter$AvatarTitleCell_ViewBinding implements Unbinder {
  private SequenceNodeRecyclerViewAdapter.AvatarTitleCell target;

  @UiThread
  public SequenceNodeRecyclerViewAdapter$AvatarTitleCell_ViewBinding(
      SequenceNodeRecyclerViewAdapter.AvatarTitleCell target, View source) {
    this.target = target;

    // Each required lookup throws if source has no view with this id, or if the view is not of the
    // given type. The layout must therefore contain all three ids.
    target.cellAvatarTitle = Utils.findRequiredViewAsType(source, R.id.cell_avatar_title, "field 'cellAvatarTitle'", LinearLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.title_container, "field 'container'", LinearLayout.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'textView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SequenceNodeRecyclerViewAdapter.AvatarTitleCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cellAvatarTitle = null;
    target.container = null;
    target.textView = null;
  }
}
