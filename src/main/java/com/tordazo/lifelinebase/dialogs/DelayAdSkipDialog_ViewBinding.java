/*
 * Connects a DelayAdSkipDialog to the views under a source view and later releases them. The
 * constructor looks up each view by id, stores it in the matching field of the target, and puts
 * click listeners on the ad and wait buttons that call playAdButton and waitButtonClicked. The two
 * clicked views are kept in fields so unbind can detach their listeners. unbind must come after
 * the constructor and works only once.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class DelayAdSkipDialog_ViewBinding implements Unbinder {
  private DelayAdSkipDialog target;

  private View view2131820980;

  private View view2131820985;

  @UiThread
  public DelayAdSkipDialog_ViewBinding(final DelayAdSkipDialog target, View source) {
    this.target = target;

    View view;
    // The quoted text names the field in the error raised when a required view is absent or has
    // another type.
    target.timeRemaining = Utils.findRequiredViewAsType(source, R.id.ad_time_remaining, "field 'timeRemaining'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.delay_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.clockIcon = Utils.findRequiredViewAsType(source, R.id.clock_icon, "field 'clockIcon'", ImageView.class);
    target.adButtonText = Utils.findRequiredViewAsType(source, R.id.ad_button_text, "field 'adButtonText'", TextView.class);
    target.iconArrow = Utils.findRequiredViewAsType(source, R.id.icon_arrow, "field 'iconArrow'", ImageView.class);
    target.iconMovie = Utils.findRequiredViewAsType(source, R.id.icon_movie, "field 'iconMovie'", ImageView.class);
    // ad_button is fetched once and used for both the field and the listener, so both refer to the
    // same view.
    view = Utils.findRequiredView(source, R.id.ad_button, "field 'adButton' and method 'playAdButton'");
    target.adButton = Utils.castView(view, R.id.ad_button, "field 'adButton'", LinearLayout.class);
    view2131820980 = view;
    // DebouncingOnClickListener drops a tap that arrives before the previous click is handled, so
    // a quick double tap calls playAdButton once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playAdButton(p0);
      }
    });
    target.recommendationButton = Utils.findRequiredViewAsType(source, R.id.recommendation_button, "field 'recommendationButton'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.wait_button, "field 'waitButton' and method 'waitButtonClicked'");
    target.waitButton = Utils.castView(view, R.id.wait_button, "field 'waitButton'", LinearLayout.class);
    view2131820985 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.waitButtonClicked(p0);
      }
    });
    target.returnText = Utils.findRequiredViewAsType(source, R.id.return_text, "field 'returnText'", TextView.class);
    target.progressBarContainer = Utils.findRequiredViewAsType(source, R.id.progress_bar_container, "field 'progressBarContainer'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DelayAdSkipDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind hit the null check above and throw instead of
    // nulling fields again.
    this.target = null;

    target.timeRemaining = null;
    target.progressBar = null;
    target.clockIcon = null;
    target.adButtonText = null;
    target.iconArrow = null;
    target.iconMovie = null;
    target.adButton = null;
    target.recommendationButton = null;
    target.waitButton = null;
    target.returnText = null;
    target.progressBarContainer = null;

    // Listeners are removed before the view references are dropped, so later taps no longer call
    // into the released dialog.
    view2131820980.setOnClickListener(null);
    view2131820980 = null;
    view2131820985.setOnClickListener(null);
    view2131820985 = null;
  }
}
