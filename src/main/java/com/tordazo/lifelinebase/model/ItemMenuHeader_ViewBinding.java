/*
 * Wires ItemMenuHeader's bound fields to views found under a source view and routes button clicks
 * to headerButtonClicked; unbind reverses this and can run only once per binding.
 */
package com.tordazo.lifelinebase.model;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class ItemMenuHeader_ViewBinding implements Unbinder {
  private ItemMenuHeader target;

  private View view2131821268;

  @UiThread
  public ItemMenuHeader_ViewBinding(ItemMenuHeader target) {
    // The header is its own source, so lookups search the views inflated into it.
    this(target, target);
  }

  @UiThread
  public ItemMenuHeader_ViewBinding(final ItemMenuHeader target, View source) {
    this.target = target;

    View view;
    target.headerText = Utils.findRequiredViewAsType(source, R.id.item_header_txt, "field 'headerText'", TextView.class);
    target.headerImage = Utils.findRequiredViewAsType(source, R.id.item_header_img, "field 'headerImage'", ImageView.class);
    // The button view is kept in view2131821268 so that unbind can later detach the click listener
    // from that same view.
    view = Utils.findRequiredView(source, R.id.item_header_button, "field 'headerButton' and method 'headerButtonClicked'");
    target.headerButton = Utils.castView(view, R.id.item_header_button, "field 'headerButton'", ImageButton.class);
    view2131821268 = view;
    // Clicks pass through a debouncing listener, so a quick second tap may not reach
    // headerButtonClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.headerButtonClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ItemMenuHeader target = this.target;
    // Because target is cleared right after this check, a second unbind fails here instead of
    // clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerText = null;
    target.headerImage = null;
    target.headerButton = null;

    view2131821268.setOnClickListener(null);
    view2131821268 = null;
  }
}
