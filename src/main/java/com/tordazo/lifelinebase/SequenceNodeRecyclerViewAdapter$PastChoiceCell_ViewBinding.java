/*
 * Attaches a PastChoiceCell holder's text view and its two enclosing layouts to the matching views
 * in source. unbind detaches them so the holder no longer keeps those views.
 */
package com.tordazo.lifelinebase;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SequenceNodeRecyclerViewAdapter$PastChoiceCell_ViewBinding implements Unbinder {
  private SequenceNodeRecyclerViewAdapter.PastChoiceCell target;

  @UiThread
  public SequenceNodeRecyclerViewAdapter$PastChoiceCell_ViewBinding(
      SequenceNodeRecyclerViewAdapter.PastChoiceCell target, View source) {
    this.target = target;

    // All three lookups are required, so a layout missing any of these ids fails when the binding
    // is constructed rather than when the field is first used.
    target.pastChoice = Utils.findRequiredViewAsType(source, R.id.text_view_past_choice, "field 'pastChoice'", TextView.class);
    target.pastChoiceLayout = Utils.findRequiredViewAsType(source, R.id.text_view_past_choice_linear_layout, "field 'pastChoiceLayout'", LinearLayout.class);
    target.pastChoiceLinearLayout = Utils.findRequiredViewAsType(source, R.id.cell_past_choice_linear_layout, "field 'pastChoiceLinearLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SequenceNodeRecyclerViewAdapter.PastChoiceCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pastChoice = null;
    target.pastChoiceLayout = null;
    target.pastChoiceLinearLayout = null;
  }
}
