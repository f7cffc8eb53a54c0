/*
 * Connects a CreditsDialog to its views under a given root: the constructor stores the credits
 * text view in the dialog and makes a debounced tap on close_credits call close, and unbind
 * reverses both.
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

public class CreditsDialog_ViewBinding implements Unbinder {
  private CreditsDialog target;

  private View view2131820962;

  @UiThread
  public CreditsDialog_ViewBinding(final CreditsDialog target, View source) {
    this.target = target;

    View view;
    target.creditsTextView = Utils.findRequiredViewAsType(source, R.id.credits_text_view, "field 'creditsTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.close_credits, "method 'close'");
    view2131820962 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CreditsDialog target = this.target;
    // Clearing target first makes a second unbind throw instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.creditsTextView = null;

    // The listener is removed so the view no longer calls into the dialog after unbinding.
    view2131820962.setOnClickListener(null);
    view2131820962 = null;
  }
}
