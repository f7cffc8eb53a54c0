/*
 * Connects a SlideInMenuHeader to its layout: the constructors find the LinearLayout with id
 * menu_header_layout inside the source view and store it in the target's headerContainer, and
 * unbind clears that field again.
 */
package com.tordazo.lifelinebase.model;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class SlideInMenuHeader_ViewBinding implements Unbinder {
  private SlideInMenuHeader target;

  @UiThread
  public SlideInMenuHeader_ViewBinding(SlideInMenuHeader target) {
    // Searches the header itself, for when it is also the root of the layout.
    this(target, target);
  }

  @UiThread
  public SlideInMenuHeader_ViewBinding(SlideInMenuHeader target, View source) {
    this.target = target;

    target.headerContainer = Utils.findRequiredViewAsType(source, R.id.menu_header_layout, "field 'headerContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SlideInMenuHeader target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means a second unbind call throws IllegalStateException instead of
    // clearing the fields again.
    this.target = null;

    target.headerContainer = null;
  }
}
