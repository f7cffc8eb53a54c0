/*
 * Wires up to four choice rows of a ChoiceCell holder, each a LinearLayout with its TextView, plus
 * the outer choice layout, and clears them all in unbind. Rows one and two and the outer layout
 * must exist in source. Rows three and four may be absent, so the same holder can serve layouts
 * with two, three or four choices.
 */
package com.tordazo.lifelinebase;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SequenceNodeRecyclerViewAdapter$ChoiceCell_ViewBinding implements Unbinder {
  private SequenceNodeRecyclerViewAdapter.ChoiceCell target;

  @UiThread
  public SequenceNodeRecyclerViewAdapter$ChoiceCell_ViewBinding(
      SequenceNodeRecyclerViewAdapter.ChoiceCell target, View source) {
    this.target = target;

    target.actionOne = Utils.findRequiredViewAsType(source, R.id.action_one, "field 'actionOne'", LinearLayout.class);
    target.actionOneText = Utils.findRequiredViewAsType(source, R.id.action_one_text, "field 'actionOneText'", TextView.class);
    target.actionTwo = Utils.findRequiredViewAsType(source, R.id.action_two, "field 'actionTwo'", LinearLayout.class);
    target.actionTwoText = Utils.findRequiredViewAsType(source, R.id.action_two_text, "field 'actionTwoText'", TextView.class);
    // Optional lookups leave the field null when the id is not in source. Code that uses
    // actionThree, actionFour or their texts must check for null first.
    target.actionThree = Utils.findOptionalViewAsType(source, R.id.action_three, "field 'actionThree'", LinearLayout.class);
    target.actionThreeText = Utils.findOptionalViewAsType(source, R.id.action_three_text, "field 'actionThreeText'", TextView.class);
    target.actionFour = Utils.findOptionalViewAsType(source, R.id.action_four, "field 'actionFour'", LinearLayout.class);
    target.actionFourText = Utils.findOptionalViewAsType(source, R.id.action_four_text, "field 'actionFourText'", TextView.class);
    target.choice_layout = Utils.findRequiredViewAsType(source, R.id.choice_layout, "field 'choice_layout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SequenceNodeRecyclerViewAdapter.ChoiceCell target = this.target;
    // Nulling target before clearing the fields makes a second unbind call fail here instead of
    // clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionOne = null;
    target.actionOneText = null;
    target.actionTwo = null;
    target.actionTwoText = null;
    target.actionThree = null;
    target.actionThreeText = null;
    target.actionFour = null;
    target.actionFourText = null;
    target.choice_layout = null;
  }
}
