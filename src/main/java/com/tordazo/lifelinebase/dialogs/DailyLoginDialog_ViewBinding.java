/*
 * Assigns DailyLoginDialog's three bound fields from views found by id in the inflated layout, and
 * unbind sets them back to null. Each lookup is required and typed, so a layout that lacks one of
 * these ids, or holds a view of another type there, fails at bind time. unbind may run once per
 * binding; a second call throws because the target has already been released.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

@SuppressWarnings("ALL")
public class DailyLoginDialog_ViewBinding implements Unbinder {
  private DailyLoginDialog target;

  @UiThread
  public DailyLoginDialog_ViewBinding(DailyLoginDialog target, View source) {
    this.target = target;

    target.dailyLoginFrame = Utils.findRequiredViewAsType(source, R.id.daily_login_frame, "field 'dailyLoginFrame'", RelativeLayout.class);
    target.dailyLoginCountdown = Utils.findRequiredViewAsType(source, R.id.daily_login_countdown, "field 'dailyLoginCountdown'", TextView.class);
    target.dailyLoginRecyclerview = Utils.findRequiredViewAsType(source, R.id.daily_login_recyclerview, "field 'dailyLoginRecyclerview'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DailyLoginDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dailyLoginFrame = null;
    target.dailyLoginCountdown = null;
    target.dailyLoginRecyclerview = null;
  }
}
