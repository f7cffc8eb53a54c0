/*
 * Connects a TextCell holder to its text views and background layouts, then clears them in unbind.
 * The four TextViews are optional and the five LinearLayouts are required. One holder can
 * therefore be bound to layouts that each hold only some of the text variants, as long as every
 * background layout id is present.
 */
package com.tordazo.lifelinebase;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SequenceNodeRecyclerViewAdapter$TextCell_ViewBinding implements Unbinder {
  private SequenceNodeRecyclerViewAdapter.TextCell target;

  @UiThread
  public SequenceNodeRecyclerViewAdapter$TextCell_ViewBinding(
      SequenceNodeRecyclerViewAdapter.TextCell target, View source) {
    this.target = target;

    // Any of these four fields may be null after binding if its id is missing from source. Callers
    // have to test each one before setting text on it.
    target.mTextView = Utils.findOptionalViewAsType(source, R.id.cell_text, "field 'mTextView'", TextView.class);
    target.mTextViewHeader = Utils.findOptionalViewAsType(source, R.id.cell_text_header, "field 'mTextViewHeader'", TextView.class);
    target.mTextViewRight = Utils.findOptionalViewAsType(source, R.id.cell_text_right, "field 'mTextViewRight'", TextView.class);
    target.mTextViewSystem = Utils.findOptionalViewAsType(source, R.id.cell_text_system, "field 'mTextViewSystem'", TextView.class);
    // These five lookups throw if their id is absent. Every layout bound with this class needs all
    // five, even when the matching text view is left out.
    target.cellTextLinear = Utils.findRequiredViewAsType(source, R.id.cell_text_linear_layout, "field 'cellTextLinear'", LinearLayout.class);
    target.cellTextBackgroundLinear = Utils.findRequiredViewAsType(source, R.id.cell_text_background, "field 'cellTextBackgroundLinear'", LinearLayout.class);
    target.cellTextBackgroundHeaderLinear = Utils.findRequiredViewAsType(source, R.id.cell_text_background_header, "field 'cellTextBackgroundHeaderLinear'", LinearLayout.class);
    target.cellTextBackgroundRightLinear = Utils.findRequiredViewAsType(source, R.id.cell_text_background_right, "field 'cellTextBackgroundRightLinear'", LinearLayout.class);
    target.cellTextBackgroundSystemLinear = Utils.findRequiredViewAsType(source, R.id.cell_text_background_system, "field 'cellTextBackgroundSystemLinear'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SequenceNodeRecyclerViewAdapter.TextCell target = this.target;
    // Fails on a second unbind because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextView = null;
    target.mTextViewHeader = null;
    target.mTextViewRight = null;
    target.mTextViewSystem = null;
    target.cellTextLinear = null;
    target.cellTextBackgroundLinear = null;
    target.cellTextBackgroundHeaderLinear = null;
    target.cellTextBackgroundRightLinear = null;
    target.cellTextBackgroundSystemLinear = null;
  }
}
