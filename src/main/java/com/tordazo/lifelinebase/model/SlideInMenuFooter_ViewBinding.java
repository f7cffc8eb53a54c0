/*
 * Finds the footer's three icons by id, stores them in the footer's fields and hooks each one's
 * click to the matching footer method. It keeps its own reference to each icon so unbind can clear
 * the footer fields and detach the click listeners.
 */
package com.tordazo.lifelinebase.model;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class SlideInMenuFooter_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null to mark the bindings as cleared.
   */
  private SlideInMenuFooter target;

  /**
   * Held so unbind can remove the click listeners even after the footer's fields are nulled.
   */
  private View twitterIconView;
  private View threeMGIconView;
  private View facebookIconView;

  @UiThread
  public SlideInMenuFooter_ViewBinding(SlideInMenuFooter target) {
    // The footer inflates into itself, so it serves as both target and view root.
    this(target, target);
  }

  @UiThread
  public SlideInMenuFooter_ViewBinding(final SlideInMenuFooter target, View source) {
    this.target = target;

    View view;
    // Found once as a plain View, then cast for the field, because the same view also takes the
    // click listener; a missing view or wrong type fails with an exception naming the field and
    // method.
    view = Utils.findRequiredView(source, R.id.twitter_icon, "field 'mTwitterIcon' and method 'openTwitter'");
    target.mTwitterIcon = Utils.castView(view, R.id.twitter_icon, "field 'mTwitterIcon'", ImageView.class);
    twitterIconView = view;
    // The debouncing listener filters rapid repeat clicks before calling the footer's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openTwitter(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.threemg_icon, "field 'mThreeMGIcon' and method 'open3MGWebsite'");
    target.mThreeMGIcon = Utils.castView(view, R.id.threemg_icon, "field 'mThreeMGIcon'", ImageView.class);
    threeMGIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.open3MGWebsite(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.facebook_icon, "field 'mFacebookIcon' and method 'openFacebook'");
    target.mFacebookIcon = Utils.castView(view, R.id.facebook_icon, "field 'mFacebookIcon'", ImageView.class);
    facebookIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openFacebook(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SlideInMenuFooter target = this.target;
    // A second unbind throws rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTwitterIcon = null;
    target.mThreeMGIcon = null;
    target.mFacebookIcon = null;

    // Detaching the listeners stops later taps from reaching the footer once it is unbound.
    twitterIconView.setOnClickListener(null);
    twitterIconView = null;
    threeMGIconView.setOnClickListener(null);
    threeMGIconView = null;
    facebookIconView.setOnClickListener(null);
    facebookIconView = null;
  }
}
