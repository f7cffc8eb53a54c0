/*
 * Connects WebGameDialog's web view, header frame and logo fields to views under a given root,
 * failing if any id is missing. A debounced listener routes clicks on the close button to
 * closeGame. unbind clears the three fields and the listener; calling it twice throws
 * IllegalStateException.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class WebGameDialog_ViewBinding implements Unbinder {
  private WebGameDialog target;

  /**
   * Holds the close button so that unbind can detach its listener; the dialog has no field for
   * this button.
   */
  private View view2131821131;

  @UiThread
  public WebGameDialog_ViewBinding(WebGameDialog target, View source) {
    this.target = target;

    View view;
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_game_view, "field 'mWebView'", WebView.class);
    target.headerFrame = Utils.findRequiredViewAsType(source, R.id.web_game_header_frame, "field 'headerFrame'", FrameLayout.class);
    target.gameLogo = Utils.findRequiredViewAsType(source, R.id.web_game_logo, "field 'gameLogo'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.web_game_close_button, "method 'closeGame'");
    view2131821131 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeGame(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WebGameDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.headerFrame = null;
    target.gameLogo = null;

    view2131821131.setOnClickListener(null);
    view2131821131 = null;
  }
}
