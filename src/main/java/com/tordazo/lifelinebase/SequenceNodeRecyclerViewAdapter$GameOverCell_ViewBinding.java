/*
 * Binds the single button of a GameOverCell holder to its view in source, and clears it again in
 * unbind.
 */
package com.tordazo.lifelinebase;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SequenceNodeRecyclerViewAdapter$GameOverCell_ViewBinding implements Unbinder {
  private SequenceNodeRecyclerViewAdapter.GameOverCell target;

  @UiThread
  public SequenceNodeRecyclerViewAdapter$GameOverCell_ViewBinding(
      SequenceNodeRecyclerViewAdapter.GameOverCell target, View source) {
    this.target = target;

    // Throws if source has no view with this id, or if that view is not a Button.
    target.button = Utils.findRequiredViewAsType(source, R.id.buttonSystemMessage, "field 'button'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SequenceNodeRecyclerViewAdapter.GameOverCell target = this.target;
    // unbind may run only once; a second call ends here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.button = null;
  }
}
