/*
 * Fills GenericEocDialog's frame, text, title and button fields by id from a view and routes
 * button clicks to buttonTapped. A missing view, or one of the wrong type, stops construction with
 * an exception naming the field. unbind nulls the fields, removes the click listener and may run
 * only once.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class GenericEocDialog_ViewBinding implements Unbinder {
  private GenericEocDialog target;

  /**
   * Held so unbind can still remove the click listener after the target's button field is nulled.
   */
  private View eocButtonView;

  @UiThread
  public GenericEocDialog_ViewBinding(final GenericEocDialog target, View source) {
    this.target = target;

    View view;
    target.eocFrame = Utils.findRequiredViewAsType(source, R.id.eoc_frame, "field 'eocFrame'", RelativeLayout.class);
    target.eocText = Utils.findRequiredViewAsType(source, R.id.eoc_text, "field 'eocText'", TextView.class);
    target.eocTitle = Utils.findRequiredViewAsType(source, R.id.eoc_title, "field 'eocTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.eoc_button, "field 'eocButton' and method 'buttonTapped'");
    target.eocButton = Utils.castView(view, R.id.eoc_button, "field 'eocButton'", Button.class);
    eocButtonView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap does not call
    // buttonTapped twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonTapped(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GenericEocDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.eocFrame = null;
    target.eocText = null;
    target.eocTitle = null;
    target.eocButton = null;

    eocButtonView.setOnClickListener(null);
    eocButtonView = null;
  }
}
