/*
 * Wires AccountSettingsDialog to its views. The constructor looks up the three labels and attaches
 * debounced click listeners that call signIn, closeSettingsDialog and faq. Each clicked view is
 * kept in a private field so that unbind can detach its listener. unbind clears the labels and
 * listeners and may run only once per binding object.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class AccountSettingsDialog_ViewBinding implements Unbinder {
  private AccountSettingsDialog target;

  private View view2131820730;

  private View view2131821043;

  private View view2131820740;

  @UiThread
  public AccountSettingsDialog_ViewBinding(AccountSettingsDialog target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an error naming the described field or method if the view is
    // missing or has the wrong type. A layout change therefore shows up at bind time rather than
    // as a later null.
    target.playerIDText = Utils.findRequiredViewAsType(source, R.id.player_id_text, "field 'playerIDText'", TextView.class);
    target.signInButtonText = Utils.findRequiredViewAsType(source, R.id.sign_in_button_text, "field 'signInButtonText'", TextView.class);
    target.versionText = Utils.findRequiredViewAsType(source, R.id.version_text, "field 'versionText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.sign_in_button, "method 'signIn'");
    view2131820730 = view;
    // DebouncingOnClickListener ignores clicks that arrive before its posted re-enable runs, so a
    // quick double tap on sign-in calls signIn once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.signIn(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.close_button, "method 'closeSettingsDialog'");
    view2131821043 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.closeSettingsDialog(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.faq_button, "method 'faq'");
    view2131820740 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.faq();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AccountSettingsDialog target = this.target;
    // target doubles as the once-only guard: after the first unbind it is null, so a second call
    // throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.playerIDText = null;
    target.signInButtonText = null;
    target.versionText = null;

    // Removing the listeners drops the views' references to this binding and, through it, to the
    // dialog.
    view2131820730.setOnClickListener(null);
    view2131820730 = null;
    view2131821043.setOnClickListener(null);
    view2131821043 = null;
    view2131820740.setOnClickListener(null);
    view2131820740 = null;
  }
}
