/*
 * Looks up each child view of an RpgStatBank by id, checks its type and stores it in the matching
 * field, then clears those fields again on unbind. ButterKnife.bind in RpgStatBank.init reaches
 * this binding and passes the bank as both target and view root.
 */
package com.tordazo.lifelinebase.model;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class RpgStatBank_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; set to null when unbind runs, which marks the bindings as cleared.
   */
  private RpgStatBank target;

  @UiThread
  public RpgStatBank_ViewBinding(RpgStatBank target) {
    // Uses the target itself as the root to search, since the bank inflates its layout into
    // itself.
    this(target, target);
  }

  @UiThread
  public RpgStatBank_ViewBinding(RpgStatBank target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or wrong view type fails with an exception whose
    // message names the field in the quoted string.
    target.statBank = Utils.findRequiredViewAsType(source, R.id.stat_bank, "field 'statBank'", ConstraintLayout.class);
    target.statBankText = Utils.findRequiredViewAsType(source, R.id.stat_bank_text, "field 'statBankText'", TextView.class);
    target.statIcon = Utils.findRequiredViewAsType(source, R.id.stat_icon, "field 'statIcon'", ImageView.class);
    target.statBanner = Utils.findRequiredViewAsType(source, R.id.stat_banner, "field 'statBanner'", ConstraintLayout.class);
    target.statBannerText = Utils.findRequiredViewAsType(source, R.id.stat_banner_text, "field 'statBannerText'", TextView.class);
    target.bankBaseOutline = Utils.findRequiredViewAsType(source, R.id.bank_base_outline, "field 'bankBaseOutline'", ImageView.class);
    target.bankWheelFill = Utils.findRequiredViewAsType(source, R.id.bank_wheel_fill, "field 'bankWheelFill'", ImageView.class);
    target.bankWheelShade = Utils.findRequiredViewAsType(source, R.id.bank_wheel_shade, "field 'bankWheelShade'", ImageView.class);
    target.bannerFill = Utils.findRequiredViewAsType(source, R.id.banner_fill, "field 'bannerFill'", ImageView.class);
    target.bannerShade = Utils.findRequiredViewAsType(source, R.id.banner_shade, "field 'bannerShade'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RpgStatBank target = this.target;
    // A second unbind throws instead of quietly clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the bank's references to its child views; the views are not removed from the layout.
    target.statBank = null;
    target.statBankText = null;
    target.statIcon = null;
    target.statBanner = null;
    target.statBannerText = null;
    target.bankBaseOutline = null;
    target.bankWheelFill = null;
    target.bankWheelShade = null;
    target.bannerFill = null;
    target.bannerShade = null;
  }
}
