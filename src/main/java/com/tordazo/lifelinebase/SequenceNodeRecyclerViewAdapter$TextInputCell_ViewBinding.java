/*
 * Binds the editable field, prompt label and two layouts of a TextInputCell holder to views in
 * source, and clears all four in unbind.
 */
package com.tordazo.lifelinebase;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SequenceNodeRecyclerViewAdapter$TextInputCell_ViewBinding implements Unbinder {
  private SequenceNodeRecyclerViewAdapter.TextInputCell target;

  @UiThread
  public SequenceNodeRecyclerViewAdapter$TextInputCell_ViewBinding(
      SequenceNodeRecyclerViewAdapter.TextInputCell target, View source) {
    this.target = target;

    // Every lookup is required, and textInput must be an EditText. A layout that lacks one of
    // these ids, or has a different view type for it, throws while binding.
    target.textInput = Utils.findRequiredViewAsType(source, R.id.textInput, "field 'textInput'", EditText.class);
    target.textEntryPrompt = Utils.findRequiredViewAsType(source, R.id.textEntryPrompt, "field 'textEntryPrompt'", TextView.class);
    target.textEntryLinearLayout = Utils.findRequiredViewAsType(source, R.id.text_entry_linear_layout, "field 'textEntryLinearLayout'", LinearLayout.class);
    target.cellTextInputLinearLayout = Utils.findRequiredViewAsType(source, R.id.cell_text_input_linear_layout, "field 'cellTextInputLinearLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SequenceNodeRecyclerViewAdapter.TextInputCell target = this.target;
    // Only the first unbind succeeds; later calls throw because target stays null from then on.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textInput = null;
    target.textEntryPrompt = null;
    target.textEntryLinearLayout = null;
    target.cellTextInputLinearLayout = null;
  }
}
