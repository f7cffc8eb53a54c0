/*
 * Connects EocDialog's annotated fields and click methods to views found under a given root, and
 * can later disconnect them. The constructor looks up each id, fills the fields, and attaches
 * click listeners that call the dialog's handlers. The button views are kept so unbind can remove
 * those listeners, and unbind may run only once per binding.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class EocDialog_ViewBinding implements Unbinder {
  private EocDialog target;

  private View silentNightButtonView;

  private View closeButtonView;

  private View homeButtonView;

  @UiThread
  public EocDialog_ViewBinding(final EocDialog target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method in the error raised when the id is missing
    // from the layout.
    view = Utils.findRequiredView(source, R.id.eoc_silent_night_button, "field 'eocSilentNightButton' and method 'playSilentNight'");
    target.eocSilentNightButton = Utils.castView(view, R.id.eoc_silent_night_button, "field 'eocSilentNightButton'", Button.class);
    silentNightButtonView = view;
    // The debouncing listener filters out rapid repeat taps, so one tap cannot start the game
    // switch twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playSilentNight(p0);
      }
    });
    target.eocTextView = Utils.findRequiredViewAsType(source, R.id.eoc_textview, "field 'eocTextView'", TextView.class);
    target.trailerLogo = Utils.findRequiredViewAsType(source, R.id.trailer_logo, "field 'trailerLogo'", ImageView.class);
    // The close and home buttons have no field, only a handler, so only their views are stored for
    // unbind.
    view = Utils.findRequiredView(source, R.id.eoc_close_button, "method 'closeSettingsDialog'");
    closeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeSettingsDialog(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.eoc_home_button, "method 'homeButtonClick'");
    homeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.homeButtonClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EocDialog target = this.target;
    // A cleared target marks an earlier unbind, so a second call fails here instead of touching
    // views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.eocSilentNightButton = null;
    target.eocTextView = null;
    target.trailerLogo = null;

    // Removing the listeners stops the views from keeping references to the dialog after
    // unbinding.
    silentNightButtonView.setOnClickListener(null);
    silentNightButtonView = null;
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
    homeButtonView.setOnClickListener(null);
    homeButtonView = null;
  }
}
