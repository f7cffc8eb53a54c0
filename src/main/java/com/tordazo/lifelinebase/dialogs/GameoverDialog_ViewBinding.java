/*
 * Binds GameoverDialog's five view fields and sends clicks on its button to restore. The
 * constructor finds each view by id and fails if any is missing. It keeps the button in
 * view2131821076 so that unbind can later remove the listener. unbind clears the fields and that
 * listener and may run only once.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class GameoverDialog_ViewBinding implements Unbinder {
  private GameoverDialog target;

  private View view2131821076;

  @UiThread
  public GameoverDialog_ViewBinding(GameoverDialog target, View source) {
    this.target = target;

    target.gameoverFrame = Utils.findRequiredViewAsType(source, R.id.gameover_frame, "field 'gameoverFrame'", LinearLayout.class);
    target.gameoverTitle = Utils.findRequiredViewAsType(source, R.id.gameover_title, "field 'gameoverTitle'", TextView.class);
    target.gameoverText = Utils.findRequiredViewAsType(source, R.id.gameover_text, "field 'gameoverText'", TextView.class);
    target.gameoverLogo = Utils.findRequiredViewAsType(source, R.id.gameover_logo, "field 'gameoverLogo'", ImageView.class);
    // The button is looked up once as a plain View, so the same object serves both the typed field
    // and the click listener.
    View view = Utils.findRequiredView(source, R.id.gameover_button, "field 'gameoverButton' and method 'restore'");
    target.gameoverButton = Utils.castView(view, R.id.gameover_button, "field 'gameoverButton'", Button.class);
    view2131821076 = view;
    // DebouncingOnClickListener ignores a click that arrives while an earlier one is still being
    // handled, so a quick double tap calls restore once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.restore(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GameoverDialog target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gameoverFrame = null;
    target.gameoverTitle = null;
    target.gameoverText = null;
    target.gameoverLogo = null;
    target.gameoverButton = null;

    // Clearing the listener drops its reference to target, so later clicks on the button no longer
    // reach the dialog.
    view2131821076.setOnClickListener(null);
    view2131821076 = null;
  }
}
